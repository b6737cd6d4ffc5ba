/*
 * Describes one gpfdist-based read split that Spark sends to an executor, carrying the connector
 * options, schema, application id, query builder, target distribution columns, source table
 * metadata and its AdbPartition.
 */
package io.arenadata.spark.adb.spark3.partition

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.spark3.dialect.AdbSqlQueryBuilder
import io.arenadata.spark.adb.spark3.partitioning.AdbPartition
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.types.StructType

/**
 * InputPartition extends Serializable, so every field here must be serializable for Spark to ship
 * the split.
 */
final case class AdbGpfdistPartition(genericConnectorOptions: GenericConnectorOptions,
                                     schema: StructType,
                                     applicationId: String,
                                     baseQueryBuilder: AdbSqlQueryBuilder,
                                     targetTableDistribution: List[String],
                                     sourceTableMetadata: Map[String, String],
                                     partition: AdbPartition) extends InputPartition
