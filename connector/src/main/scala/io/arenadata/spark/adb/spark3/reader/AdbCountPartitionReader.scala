/*
 * Counts down a partition's rows for a count-only read, returning one shared empty row per fetch.
 */
package io.arenadata.spark.adb.spark3.reader

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.PartitionReader

// Emits numRows empty rows, so that only the row count is produced.
final case class AdbCountPartitionReader(var numRows: Long) extends PartitionReader[InternalRow] {

  val row: InternalRow = InternalRow.empty

  override def next(): Boolean = numRows > 0

  override def get(): InternalRow = {
    // The decrement happens in get, not next; with numRows 2, Spark's next/get pairs yield exactly
    // two rows.
    numRows -= 1
    row
  }

  override def close(): Unit = {}
}
