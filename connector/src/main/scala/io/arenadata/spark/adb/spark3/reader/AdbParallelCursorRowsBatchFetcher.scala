/*
 * Pulls rows from a cursor endpoint reader in batches and hands them to a consumer thread through
 * a bounded queue. start() loops until a batch comes back empty, a retrieve call fails, or close()
 * sets the finished flag. The atomic flag and error slot let the consumer thread see completion
 * and failure.
 */
package io.arenadata.spark.adb.spark3.reader

import io.arenadata.spark.adb.cursor.AdbParallelCursorEndpointReader
import org.apache.spark.sql.catalyst.InternalRow

import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.concurrent.{ArrayBlockingQueue, BlockingQueue}
import scala.util.control.NonFatal

class AdbParallelCursorRowsBatchFetcher(rowBatchSize: Int,
                                        cursorEndpointReader: AdbParallelCursorEndpointReader) extends AutoCloseable {
  private val fetchFinished: AtomicBoolean = new AtomicBoolean(false)
  private val fetchException: AtomicReference[Throwable] = new AtomicReference[Throwable]()
  /**
   * Capacity equals rowBatchSize; with 1000, one full batch fills it, and put then blocks until
   * the consumer polls.
   */
  val outBuffer: BlockingQueue[InternalRow] = new ArrayBlockingQueue[InternalRow](rowBatchSize)

  /**
   * True only once fetching has stopped and every buffered row, including the end marker, has been
   * taken.
   */
  def noRowsLeft: Boolean = fetchFinished.get() && outBuffer.isEmpty

  def fetchError: Option[Throwable] = Option(fetchException.get())

  /**
   * Compares by reference, so only the marker instance itself is rejected.
   */
  def isValidRow(row: InternalRow): Boolean = row != null && (row ne AdbParallelCursorRowsBatchFetcher.EOF_ROW)

  def start(): Unit = {
    while (!fetchFinished.get()) {
      fetchRowsBatch()
    }
  }

  override def close(): Unit = {
    fetchFinished.set(true)
    cursorEndpointReader.close()
  }

  private def fetchRowsBatch(): Unit =
    try {
      val rows: Seq[InternalRow] = cursorEndpointReader.retrieve(rowBatchSize)
      // An empty batch ends the stream, and the marker wakes a consumer that is waiting in poll.
      if (rows.isEmpty) {
        fetchFinished.set(true)
        outBuffer.put(AdbParallelCursorRowsBatchFetcher.EOF_ROW)
      }
      rows.foreach(outBuffer.put)
    } catch {
      case NonFatal(e) =>
        // The error is stored before the flag, so a consumer that sees the fetch finished also sees
        // the error; the flag is set before rethrowing so that start() stops looping and
        // noRowsLeft can become true.
        fetchException.set(e)
        fetchFinished.set(true)
        throw e
    }
}

object AdbParallelCursorRowsBatchFetcher {
  // Marker put into the buffer once the cursor has no more rows
  private val EOF_ROW = InternalRow.empty
}
