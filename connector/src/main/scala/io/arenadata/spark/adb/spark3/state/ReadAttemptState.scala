/*
 * Shared state for one read attempt: a concurrent row buffer, one latch per segment, a row
 * counter, a stored failure and a one-shot latch released by onExternalTableInsertFinished.
 * Readers poll needToWaitForRows, and clear resets it all and stops the gpfdist server.
 */
package io.arenadata.spark.adb.spark3.state

import java.util.concurrent.atomic.{AtomicLong, AtomicReference}
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue, CountDownLatch, TimeUnit}

import io.arenadata.spark.adb.gpfdist.finagle.server.FinagleServer
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType

case class ReadAttemptState(schema: StructType,
                            gpfdistService: FinagleServer) extends Logging {
  val readBuffer = new ConcurrentLinkedQueue[InternalRow]()
  val segmentReadyStatus = new ConcurrentHashMap[Int, CountDownLatch]()
  val processedRows = new AtomicLong()
  val exception = new AtomicReference[Throwable]()
  private val insertFinishedLatch = new CountDownLatch(1)

  def clear(): Unit = {
    try {
      readBuffer.clear()
      segmentReadyStatus.clear()
      processedRows.set(0)
      // Waits at most 60 seconds for the insert to finish, then stops the server even on timeout.
      insertFinishedLatch.await(60, TimeUnit.SECONDS)
      gpfdistService.stop()
      exception.set(null)
    } catch {
      // Restores the interrupt flag and still stops the server, as the caller drops this state;
      // the exception reset is skipped.
      case e: InterruptedException =>
        Thread.currentThread().interrupt()
        log.error("Failed to close ReadAttemptState: ", e);
        gpfdistService.stop()
    }
  }

  def onExternalTableInsertFinished(): Unit = insertFinishedLatch.countDown()

  /**
   * Example: with an empty buffer, every segment latch at zero and the insert finished, this is
   * false, so reading can end.
   */
  def needToWaitForRows: Boolean =
    readBuffer.isEmpty && (hasSegmentsToWait || externalTableInsertInProgress)

  private def externalTableInsertInProgress: Boolean =
    insertFinishedLatch.getCount == 1

  private def hasSegmentsToWait: Boolean =
    segmentReadyStatus.values().stream().anyMatch(_.getCount > 0)
}
