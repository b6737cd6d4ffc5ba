/*
 * Spark's logical write step for this connector. It keeps the schema, the truncate flag and both
 * option sets, and passes them unchanged into the batch write.
 */
package io.arenadata.spark.adb.spark3.writer

import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, WriteConnectorOptions}
import org.apache.spark.sql.connector.write.{BatchWrite, Write}
import org.apache.spark.sql.types.StructType

class AdbWrite(schema: StructType,
               isTruncate: Boolean,
               genericConnectorOptions: GenericConnectorOptions,
               writeConnectorOptions: WriteConnectorOptions) extends Write {

  override def description(): String = super.description()
  /**
   * Every call builds a fresh AdbBatchWrite, so nothing is shared between calls.
   */
  override def toBatch(): BatchWrite = new AdbBatchWrite(schema, isTruncate, genericConnectorOptions, writeConnectorOptions)
}
