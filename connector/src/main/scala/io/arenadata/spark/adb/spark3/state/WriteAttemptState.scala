/*
 * Holds the state one write shares between Spark tasks and the ADB query: processing services,
 * per-segment row counts and completion signals. clear() tears it down in order: it closes
 * buffered services only if sparkIsReady is set, waits up to 60 seconds for the query latch, then
 * stops the gpfdist server.
 */
package io.arenadata.spark.adb.spark3.state

import io.arenadata.spark.adb.gpfdist.finagle.server.FinagleServer
import io.arenadata.spark.adb.gpfdist.processing.GpfdistReadProcessingService
import org.apache.spark.sql.types.StructType

import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.concurrent._

/**
  * Контейнер сущностей необходимых для записи данных с executor одной spark ноды
  *
  * @param schema         структура записываемого датафрейма
  * @param gpfdistService экземпляр сервера gpfdist'а
  */
case class WriteAttemptState(schema: StructType,
                             gpfdistService: FinagleServer) {
  /**
    * Очередь сервисов обработки, которые закрываются в clear()
    */
  val writeBuffer: ConcurrentLinkedQueue[GpfdistReadProcessingService] = new ConcurrentLinkedQueue()

  /**
    * Общий для всех executor'ов буфер, содержащий количество записанных ими строк.
    */
  val processedRowsBySegment: ConcurrentHashMap[Int, Long] = new ConcurrentHashMap[Int, Long]

  /**
    * ADB query complete latch and exception info
    */
  val adbQueryCompleteLatch: CountDownLatch = new CountDownLatch(1)
  /**
   * Starts null, so null means no query failure has been stored.
   */
  val adbQueryException: AtomicReference[Throwable] = new AtomicReference[Throwable]()
  /**
   * Starts false; while false, clear() neither closes nor empties writeBuffer.
   */
  val sparkIsReady: AtomicBoolean = new AtomicBoolean(false)

  def clear(): Unit = {
    if (sparkIsReady.get) {
      writeBuffer.forEach(_.close())
      writeBuffer.clear()
    }
    // The await result is ignored, so after 60 seconds without a countdown the server is stopped
    // anyway.
    adbQueryCompleteLatch.await(60, TimeUnit.SECONDS)
    gpfdistService.stop()
  }
}
