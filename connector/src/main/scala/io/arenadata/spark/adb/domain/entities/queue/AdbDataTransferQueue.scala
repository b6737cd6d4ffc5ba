/*
 * Holds thread-safe queues of rows and columnar batches plus a shared in-process chunk counter;
 * clear() closes queued batches, then empties both queues.
 */
package io.arenadata.spark.adb.domain.entities.queue

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.vectorized.ColumnarBatch

/**
  * Очередь с данными
  */
final case class AdbDataTransferQueue() extends Logging {
  private val rowIterator = new ConcurrentLinkedQueue[InternalRow]()
  private val batchIterator = new ConcurrentLinkedQueue[ColumnarBatch]()
  /**
   * Atomic for concurrent updates; clear() never resets it.
   */
  val chunksInProcess = new AtomicLong(0)
  def getRowIterator: ConcurrentLinkedQueue[InternalRow] = rowIterator
  def getBatchIterator: ConcurrentLinkedQueue[ColumnarBatch] = batchIterator

  /**
    * чистим ресурсы
    */
  def clear(): Unit = {
    if (!batchIterator.isEmpty) {
      // Closing comes before removal, so each batch's column resources are released rather than
      // just dropped.
      batchIterator.forEach(_.close())
    }
    batchIterator.clear()
    rowIterator.clear()
  }
}
