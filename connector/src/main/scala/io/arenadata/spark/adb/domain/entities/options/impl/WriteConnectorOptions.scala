/*
 * Groups the write-side connector settings into one immutable value.
 */
package io.arenadata.spark.adb.domain.entities.options.impl

/**
 * As a case class, its equality and copy cover these three fields.
 */
final case class WriteConnectorOptions(adbTruncateTargetTableFlag: Options.AdbTruncateTargetTableFlag,
                                       adbCreateTargetTableWithClause: Options.AdbCreateTargetTableWithClause,
                                       adbCreateTargetTableDistributedBy: Options.AdbCreateTargetTableDistributedBy)
