/*
 * Receives the rows segments push during a read (gpfdist protocol 0). A request with X-GP-SEQ 1
 * opens a segment's push and one with X-GP-DONE 1 ends it; each segment's progress is a latch in
 * the read attempt's segmentReadyStatus. Any other request carries CSV rows, which go to the
 * processing service before the 200 answer. Other protocol versions get a 400.
 */
package io.arenadata.spark.adb.gpfdist.finagle.service

import com.twitter.finagle.Service
import com.twitter.finagle.http.{Request, Response, Status}
import com.twitter.io.{BufInputStream, BufReader}
import com.twitter.util.{Future, FuturePool}
import io.arenadata.spark.adb.domain.entities.gpfdist.GpfdistWritableRequestHeader
import io.arenadata.spark.adb.domain.mappers.GpfdistHeadersMapper
import io.arenadata.spark.adb.gpfdist.processing.impl.GpfdistSparkWriteProcessingService
import io.arenadata.spark.adb.spark3.state.{ReadAttempt, ReaderState}
import org.apache.spark.internal.Logging

import java.util.concurrent.CountDownLatch

class FinagleGpfdistWriteService(readAttempt: ReadAttempt) extends Service[Request, Response] with Logging {
  private lazy val processingService = new GpfdistSparkWriteProcessingService(readAttempt)

  override def apply(request: Request): Future[Response] = {
    val headers = GpfdistWritableRequestHeader(GpfdistHeadersMapper.mapHeaders(request.headerMap))
    log.debug("Request header is {}", headers)
    val segmentId = headers.segmentId.getOrElse(0)
    val segmentReadyStatus = ReaderState.attempts.get(readAttempt).segmentReadyStatus

    if (headers.gpProtocol != 0) {
      log.error(s"X-GP-PROTO = ${headers.gpProtocol} is not supported")
      Future(Response(request.version, Status.BadRequest))
    } else if (headers.gpSequence == 1) {
      segmentReadyStatus.putIfAbsent(segmentId, new CountDownLatch(1))
      Future(Response(request.version, Status.Ok))
    } else if (headers.isLastChunk.contains(true)) {
      Option(segmentReadyStatus.get(segmentId)).foreach(_.countDown())
      Future(Response(request.version, Status.Ok))
    } else {
      val body = if (request.isChunked) BufReader.readAll(request.reader) else Future.value(request.content)
      body.flatMap { buf =>
        FuturePool.unboundedPool {
          processingService.processRows(new BufInputStream(buf))
          Response(request.version, Status.Ok)
        }
      }
    }
  }
}
