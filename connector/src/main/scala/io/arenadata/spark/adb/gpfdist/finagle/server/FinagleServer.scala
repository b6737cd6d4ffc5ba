/*
 * Starts an HTTP server for gpfdist traffic when an instance is constructed. It binds to the host
 * and port derived from the context and sends every request to a route service built from the
 * write and read attempts. stop starts a shutdown with a five-second grace period, and the
 * companion builds the context from connector options.
 */
package io.arenadata.spark.adb.gpfdist.finagle.server

import java.util.concurrent.TimeUnit
import com.twitter.finagle.http.service.HttpResponseClassifier
import com.twitter.finagle.{Http, ListeningServer}
import com.twitter.util.Duration
import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.gpfdist.finagle.service.FinagleGpfdistRouteService
import io.arenadata.spark.adb.gpfdist.finagle.util.FinagleServerUtils
import io.arenadata.spark.adb.gpfdist.server.context.GpfdistContext
import io.arenadata.spark.adb.spark3.state.{ReadAttempt, WriteAttempt}
import org.apache.spark.internal.Logging

final class FinagleServer(context: GpfdistContext,
                          writeAttempt: WriteAttempt,
                          readAttempt: ReadAttempt) extends Logging {

  /**
   * Although lazy, it is forced during construction because serve below needs it.
   */
  private lazy val finagleGpfdistRouteService: FinagleGpfdistRouteService = new FinagleGpfdistRouteService(writeAttempt, readAttempt)
  /**
   * Server error responses count as failures in Finagle's request classification.
   */
  private val config: Http.Server = Http.server
    .withResponseClassifier(HttpResponseClassifier.ServerErrorsAsFailures)
    // Enables handling of streaming requests.
    .withStreaming(enabled = true)
    // Disables HTTP/2 support in server.
    .withNoHttp2

  val bindingHost: String = FinagleServerUtils.getBindingHost(context)
  val bindingPort: Int = FinagleServerUtils.getBindingPort(context)
  private val server: ListeningServer = config.serve(s"$bindingHost:$bindingPort", finagleGpfdistRouteService)

  // The Int port is boxed so it fits the logger's Object parameters.
  log.debug("Gpfdist server online at http://{}:{}/", bindingHost, bindingPort.asInstanceOf[AnyRef])

  def stop(): Unit = {
    log.debug("Stopping Gpfdist server at http://{}:{}/", bindingHost, bindingPort.asInstanceOf[AnyRef])
    // close returns a Future that is not awaited, so stop can return before shutdown finishes.
    server.close(Duration(5, TimeUnit.SECONDS))
  }
}

object FinagleServer {

  def apply(options: GenericConnectorOptions,
            writeAttempt: WriteAttempt,
            readAttempt: ReadAttempt): FinagleServer = new FinagleServer(
    GpfdistContext(options), writeAttempt, readAttempt
  )
}
