/*
 * Streams rows produced by Spark back to the database as the body of a gpfdist read request. apply
 * reads the request headers and settles the CSV format. On a pool thread it either joins a pipe to
 * a new processing service kept in the write attempt's shared state, or answers an empty OK once
 * Spark is ready. Formats other than CSV get a 400.
 */
package io.arenadata.spark.adb.gpfdist.finagle.service

import com.twitter.finagle.Service
import com.twitter.finagle.http.{Request, Response, Status}
import com.twitter.io.Reader
import com.twitter.util.{FuturePool, Promise}
import io.arenadata.spark.adb.gpfdist.processing.impl.GpfdistSparkReadProcessingService
import io.arenadata.spark.adb.gpfdist.server.format.GpCsvFormat
import io.arenadata.spark.adb.gpfdist.server.header.GpfdistReadableRequestHeader
import io.arenadata.spark.adb.spark3.state.{WriteAttempt, WriterState}
import org.apache.spark.internal.Logging

import java.io.{PipedInputStream, PipedOutputStream}

class FinagleGpfdistReadService(writeAttempt: WriteAttempt)
  extends Service[Request, Response] with Logging {

  /**
   * With no format header, the default is plain CSV with delimiter, quote, escape and force-quote
   * all left as None.
   */
  private def processCsvFormat(headers: GpfdistReadableRequestHeader): GpCsvFormat = headers.gpcsvFormat match {
    case Some(value) => value
    case None => GpCsvFormat(
      isCsv = true,
      delimiter = None,
      quote = None,
      escape = None,
      isForceQuote = None)
  }

  override def apply(request: Request): com.twitter.util.Future[Response] = {
    log.debug("Starting read request processing")
    val headers = GpfdistReadableRequestHeader(request.headerMap)
    log.debug("Request header is {}", headers)
    val format = processCsvFormat(headers)

    if (format.isCsv) {
      val promise = Promise[Response]()
      // The promise is returned at once and later completed by the pool task with either the
      // response or the thrown error.
      FuturePool.unboundedPool[Unit] {
        try {
          // A missing segment id header falls back to segment 0.
          val segmentId = headers.segmentId.getOrElse(0)
          val writerAttemptState = WriterState.attempts.get(writeAttempt)

          // Before Spark is ready, each request gets a streaming body. After that it gets an OK
          // with an empty body.
          if (!writerAttemptState.sparkIsReady.get()) {
            // Spark writes rows into the pipe; the response body streams them to ADB
            val pos = new PipedOutputStream()
            // The pipe holds 4096 bytes, so the writing side blocks until the response reader
            // drains it.
            val pis = new PipedInputStream(pos, 4096)
            val processingService = new GpfdistSparkReadProcessingService(segmentId, pos, format, writerAttemptState)
            // Adding the service to the shared writeBuffer is how the pipe's writing end reaches
            // code that holds this attempt state.
            writerAttemptState.writeBuffer.add(processingService)
            val reader = Reader.fromStream(pis)
            val response = Response(request.version, Status.Ok, reader)
            promise.setValue(response)
          } else {
            val response = Response(request.version, Status.Ok)
            promise.setValue(response)
          }
        } catch {
          case ex: Throwable =>
            log.error("Failed to send data to ADB: ", ex)
            promise.setException(ex)
        }
      }
      promise
    } else {
      log.error("Failed to send data to ADB: ", new IllegalArgumentException("Format other than CSV is not supported"))
      com.twitter.util.Future(Response(request.version, Status.BadRequest))
    }
  }
}
