/*
 * Takes Spark internal rows one at a time through processRow, with close to end the processing.
 */
package io.arenadata.spark.adb.gpfdist.processing

import org.apache.spark.sql.catalyst.InternalRow

trait GpfdistReadProcessingService {
  def processRow(row: InternalRow): Unit
  def close(): Unit
}
