/*
 * Reads the rows of one parallel retrieve cursor endpoint, a batch per call.
 */
package io.arenadata.spark.adb.cursor

import org.apache.spark.sql.catalyst.InternalRow

trait AdbParallelCursorEndpointReader extends AutoCloseable {
  /**
   * Returns at most rows rows; an empty result means the endpoint has no rows left.
   */
  def retrieve(rows: Int): Seq[InternalRow]
}
