/*
 * Declares parallel retrieve cursors, lists their endpoints and closes them.
 */
package io.arenadata.spark.adb.cursor

import io.arenadata.spark.adb.jdbc.entities.GpEndpoint

trait AdbParallelCursorManager extends AutoCloseable {
  def createCursor(query: String): String

  def getCursorEndpoints(id: String): Seq[GpEndpoint]

  def closeCursor(id: String): Unit

  def closeCursorWhenDataRetrieved(id: String): Unit
}
