/*
 * Immutable value for one write task: the target table, the external temporary table that feeds
 * it, the segment count, and the ids that locate the task.
 */
package io.arenadata.spark.adb.spark3.writer

import io.arenadata.spark.adb.spark3.catalog.identifier.{AdbExternalTempTableIdentifier, AdbTableIdentifier}

case class AdbWriterContext(targetTable: AdbTableIdentifier,
                            sourceTable: AdbExternalTempTableIdentifier,
                            segmentsCnt: Int,
                            applicationId: String,
                            partitionId: Int,
                            taskId: Long)
