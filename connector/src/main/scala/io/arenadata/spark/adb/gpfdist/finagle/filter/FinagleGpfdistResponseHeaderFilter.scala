/*
 * Adds the gpfdist protocol headers to every response of the route service.
 */
package io.arenadata.spark.adb.gpfdist.finagle.filter

import com.twitter.finagle.{Service, SimpleFilter}
import com.twitter.finagle.http.{Request, Response}
import com.twitter.util.Future

class FinagleGpfdistResponseHeaderFilter extends SimpleFilter[Request, Response] {
  override def apply(request: Request, service: Service[Request, Response]): Future[Response] =
    service(request).map { response =>
      response.headerMap.set("X-GP-PROTO", "0")
      response.headerMap.set("X-GPFDIST-VERSION", "5.0.0")
      response
    }
}
