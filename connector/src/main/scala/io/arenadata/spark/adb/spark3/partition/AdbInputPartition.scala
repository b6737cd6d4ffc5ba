/*
 * Bundles what one read task needs, so that Spark can ship it to an executor, since InputPartition
 * is Serializable.
 */
package io.arenadata.spark.adb.spark3.partition

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.spark3.partitioning.AdbPartition
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.types.StructType

/**
 * The scan-wide settings are repeated in every instance, while partition carries the range filters
 * and id that set this task apart, and its compiledFilters string is separate from compiledFilters
 * here.
 */
final case class AdbInputPartition(genericConnectorOptions: GenericConnectorOptions,
                                   schema: StructType,
                                   applicationId: String,
                                   compiledFilters: String,
                                   targetTableDistribution: List[String],
                                   sourceTableMetadata: Map[String, String],
                                   partition: AdbPartition) extends InputPartition
