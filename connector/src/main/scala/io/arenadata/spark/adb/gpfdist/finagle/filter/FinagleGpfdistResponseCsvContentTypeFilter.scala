/*
 * Marks every response of the route service as plain text, the content type of gpfdist CSV.
 */
package io.arenadata.spark.adb.gpfdist.finagle.filter

import com.twitter.finagle.{Service, SimpleFilter}
import com.twitter.finagle.http.{Request, Response}
import com.twitter.util.Future

class FinagleGpfdistResponseCsvContentTypeFilter extends SimpleFilter[Request, Response] {
  override def apply(request: Request, service: Service[Request, Response]): Future[Response] =
    service(request).map { response =>
      response.setContentType("text/plain")
      response
    }
}
