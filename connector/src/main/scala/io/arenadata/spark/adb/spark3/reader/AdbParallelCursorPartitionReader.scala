/*
 * Reads one parallel cursor endpoint as a Spark partition, with the actual fetching done on a
 * background thread. On the first next() call, a lazy buffer starts the batch fetcher on a
 * single-thread executor. next() then polls the fetcher's bounded queue until it gets a row or the
 * end marker, or the fetcher runs out. Errors recorded on the fetcher thread are rethrown from
 * next() as an IOException.
 */
package io.arenadata.spark.adb.spark3.reader

import io.arenadata.spark.adb.cursor.AdbParallelCursorEndpointReader
import io.arenadata.spark.adb.jdbc.entities.GpEndpoint
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.PartitionReader

import java.io.IOException
import java.util.concurrent.{BlockingQueue, Executors, TimeUnit}
import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService, Future}

final case class AdbParallelCursorPartitionReader(cursorEndpoint: GpEndpoint,
                                                  rowsFetcher: AdbParallelCursorRowsBatchFetcher,
                                                  executionContext: ExecutionContextExecutorService,
                                                  bufferPollTimeoutMs: Long) extends PartitionReader[InternalRow] with Logging {
  private var currentRow: InternalRow = InternalRow.empty
  // First access starts fetching rows in the background
  private lazy val rowsBuffer: BlockingQueue[InternalRow] = {
    Future(rowsFetcher.start())(executionContext)
    rowsFetcher.outBuffer
  }

  override def next(): Boolean = {
    if (rowsFetcher.noRowsLeft) {
      // A fetch that failed after the buffer was drained still fails the read.
      rowsFetcher.fetchError.foreach(exception => throw new IOException(exception))
      false
    } else {
      this.currentRow = rowsBuffer.poll(bufferPollTimeoutMs, TimeUnit.MILLISECONDS)
      // A null poll means nothing arrived within the timeout, so the loop keeps waiting while the
      // fetcher can still add rows; with the default 5000 ms, a slow batch costs repeated 5 s
      // waits rather than an early end of data.
      while (currentRow == null && !rowsFetcher.noRowsLeft) {
        this.currentRow = rowsBuffer.poll(bufferPollTimeoutMs, TimeUnit.MILLISECONDS)
      }

      // This runs after polling, so an error raised while this call was waiting is rethrown here.
      rowsFetcher.fetchError.foreach { exception =>
        logError(s"Error fetching from parallel cursor endpoint $cursorEndpoint", exception)
        throw new IOException(exception)
      }
      // Returns false for the end marker, so get() never exposes it as data.
      rowsFetcher.isValidRow(currentRow)
    }
  }

  override def get(): InternalRow = currentRow

  override def close(): Unit = {
    // Interrupts a fetcher that is blocked putting into the full buffer, which no one reads now.
    executionContext.shutdownNow()
    rowsFetcher.close()
  }
}

object AdbParallelCursorPartitionReader {
  def apply(cursorEndpoint: GpEndpoint,
            rowBatchSize: Int,
            cursorEndpointReader: AdbParallelCursorEndpointReader,
            bufferPollTimeoutMs: Long = 5000L): AdbParallelCursorPartitionReader =
    AdbParallelCursorPartitionReader(
      cursorEndpoint,
      new AdbParallelCursorRowsBatchFetcher(rowBatchSize, cursorEndpointReader),
      ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor()),
      bufferPollTimeoutMs
    )
}
