/*
 * Groups the read-side connector settings into one immutable value, each field typed by its own
 * member of Options.
 */
package io.arenadata.spark.adb.domain.entities.options.impl

/**
 * As a case class, its equality, hashing and copy come from these five fields.
 */
final case class ReadConnectorOptions (adbTablePartitionColumnName: Options.AdbTablePartitionColumnName,
                                       adbTablePartitionColumnHashFunction: Options.AdbTablePartitionColumnHashFunction,
                                       adbPartitionsCount: Options.AdbPartitionsCount,
                                       batchEnable: Options.BatchEnable,
                                       batchMemoryMode: Options.BatchMemoryMode)
