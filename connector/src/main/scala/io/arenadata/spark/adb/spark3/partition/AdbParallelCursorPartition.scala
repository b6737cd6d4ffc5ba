/*
 * Describes one Spark input partition for a parallel cursor read, carrying the connector options,
 * read schema, cursor endpoint, row batch size and database name that a reader needs.
 */
package io.arenadata.spark.adb.spark3.partition

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.jdbc.entities.GpEndpoint
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.types.StructType

/**
 * InputPartition is Serializable, so every field here must serialize to reach executors.
 */
final case class AdbParallelCursorPartition(options: GenericConnectorOptions,
                                            schema: StructType,
                                            cursorEndpoint: GpEndpoint,
                                            rowBatchSize: Int,
                                            databaseName: String) extends InputPartition
