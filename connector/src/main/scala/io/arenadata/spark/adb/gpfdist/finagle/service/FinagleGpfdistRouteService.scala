/*
 * Routes gpfdist HTTP requests by path and method. POST /gpfdist/write goes to the write service,
 * which is built from the read attempt. GET /gpfdist/read goes to the read service, which is built
 * from the write attempt. Both pass through the header filter and the CSV content-type filter. Any
 * other path or method gets 404.
 */
package io.arenadata.spark.adb.gpfdist.finagle.service

import com.twitter.finagle.Service
import com.twitter.finagle.http.{Method, Request, Response, Status}
import com.twitter.util.Future
import io.arenadata.spark.adb.gpfdist.finagle.filter.{FinagleGpfdistResponseCsvContentTypeFilter, FinagleGpfdistResponseHeaderFilter}
import io.arenadata.spark.adb.spark3.state.{ReadAttempt, WriteAttempt}
import org.apache.spark.internal.Logging

class FinagleGpfdistRouteService(writeAttempt: WriteAttempt,
                                 readAttempt: ReadAttempt) extends Service[Request, Response] with Logging {
  /**
   * These are lazy, so each service and filter is built on the first request that needs it and
   * then reused for all later requests.
   */
  private lazy val finagleGpfdistWriteService = new FinagleGpfdistWriteService(readAttempt)
  private lazy val finagleGpfdistReadService = new FinagleGpfdistReadService(writeAttempt)
  private lazy val finagleGpfdistResponseCsvContentTypeFilter = new FinagleGpfdistResponseCsvContentTypeFilter
  private lazy val finagleGpfdistResponseHeaderFilter = new FinagleGpfdistResponseHeaderFilter

  private def notFoundResponse(request: Request): Response = Response(request.version, Status.NotFound)

  override def apply(request: Request): Future[Response] = {
    log.debug("Getting request [" + request + "]")

    request.path match {
      case "/gpfdist/write" => request.method match {
        // The header filter is outermost and wraps the content-type filter, which wraps the
        // service.
        case Method.Post => finagleGpfdistResponseHeaderFilter
          .andThen(finagleGpfdistResponseCsvContentTypeFilter)
          .andThen(finagleGpfdistWriteService)(request)
        // A known path with the wrong method also gets 404.
        case _ => Future(notFoundResponse(request))
      }
      case "/gpfdist/read" => request.method match {
        case Method.Get => finagleGpfdistResponseHeaderFilter
          .andThen(finagleGpfdistResponseCsvContentTypeFilter)
          .andThen(finagleGpfdistReadService)(request)
        case _ => Future(notFoundResponse(request))
      }
      case _ => Future(notFoundResponse(request))
    }
  }
}
