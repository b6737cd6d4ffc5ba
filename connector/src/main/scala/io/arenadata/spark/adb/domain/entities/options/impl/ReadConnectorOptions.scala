/*
 * Groups the read-side connector settings into one immutable value, each field typed by its own
 * member of Options.
 */
package io.arenadata.spark.adb.domain.entities.options.impl

/**
 * As a case class, its equality, hashing and copy come from these seven fields.
 */
final case class ReadConnectorOptions (adbTablePartitionColumnName: Options.AdbTablePartitionColumnName,
                                       adbTablePartitionColumnHashFunction: Options.AdbTablePartitionColumnHashFunction,
                                       adbPartitionsCount: Options.AdbPartitionsCount,
                                       readMode: Options.AdbReadMode,
                                       cursorRetrieveBatchSize: Options.AdbParallelCursorRetrieveBatchSize,
                                       batchEnable: Options.BatchEnable = Options.BatchEnable(false),
                                       batchMemoryMode: Options.BatchMemoryMode = Options.BatchMemoryMode(None))
