/*
 * Carries connector options, application id, target column metadata and schema to executors,
 * building one AdbDataWriter per partitionId and taskId.
 */
package io.arenadata.spark.adb.spark3.writer

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write.{DataWriter, DataWriterFactory}
import org.apache.spark.sql.types.StructType

import scala.collection.immutable.SeqMap

final case class AdbDataWriterFactory(genericConnectorOptions: GenericConnectorOptions,
                                      applicationId: String,
                                      trgTableMetadata: SeqMap[String, String],
                                      schema: StructType) extends DataWriterFactory {
  /**
   * Each call builds a fresh writer that immediately queries segments and starts its own load, so
   * task attempts never share state.
   */
  override def createWriter(partitionId: Int, taskId: Long): DataWriter[InternalRow] =
    new AdbDataWriter(genericConnectorOptions, applicationId, trgTableMetadata, schema, partitionId, taskId)
}
