/*
 * Picks the host and port a gpfdist HTTP server binds to, from GpfdistContext settings. The host
 * comes from a chain of fallbacks: an address from an env var, then the first non-loopback IPv4
 * address of a named interface, then the local host. The port is a configured value, a random pick from a
 * configured list, or a random offset from the default port. Each port candidate is probed by
 * briefly opening TCP and UDP sockets, and the whole draw-and-probe step repeats up to the
 * configured retry count.
 */
package io.arenadata.spark.adb.gpfdist.finagle.util

import io.arenadata.spark.adb.gpfdist.server.context.GpfdistContext
import org.apache.spark.internal.Logging

import java.net.{DatagramSocket, Inet4Address, InetAddress, NetworkInterface, ServerSocket}
import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Random, Success, Try, Using}

/**
 * Finagle server utilities
 *
 */
object FinagleServerUtils extends Logging {

  /**
   * Seeded from wall-clock time and shared by getBindingPort and getNextPort, so every draw
   * advances the same sequence.
   */
  private val random = new Random(System.currentTimeMillis())

  /**
   * Choose binding host:
   * 1) Read host from env var [[GpfdistContext#serverEnvName]] (if presented)
   * 2) Filter [[GpfdistContext#gpfdistHostnameNetworkInterfaceName]] by up (if not, skip) and get first non loopback IPv4 address (if presented)
   * 3) [[InetAddress#getLocalHost]]
   *
   * @param context gpfdist context
   * @return host/ip
   */
  def getBindingHost(context: GpfdistContext): String = {
    val address = resolveServerAddress(context)
    if (context.gpfdistUseWorkerHostnameFlag.value) address.getCanonicalHostName else address.getHostAddress
  }

  /**
   * Choose port:
   * 1. If option `gpfdist.port` is presented, then:
   * 1.1 If it is a single value, use it
   * 1.2 If it is a list of values, choose random element
   * 2. If option `gpfdist.port` is not specified, then select random port
   * from range [[GpfdistContext#gpfdistDefaultPort]] to [[GpfdistContext#gpfdistDefaultPort]] + [[GpfdistContext#gpfdistDefaultPortRange]]
   *
   * @param context gpfdist context
   * @return free port
   */
  def getBindingPort(context: GpfdistContext): Int = {
    // The match sits inside the by-name block, so each attempt draws a fresh port from a list or
    // range, while a single configured port is retried unchanged.
    retry(context.gpfdistDefaultRetryCount) {
      val port = context.gpfdistPort.value match {
        case Some(Left(a)) => a
        case Some(Right(b)) => b(random.nextInt(b.length))
        case None => getNextPort(context)
      }
      isPortAvailable(port)
    }
  }

  /**
   * orElse takes its argument by name, so the interface lookup runs only when the env-var step
   * yields None.
   */
  private def resolveServerAddress(context: GpfdistContext): InetAddress =
    resolveFromEnv(context)
      .orElse(resolveFromInterfaceName(context))
      .getOrElse(InetAddress.getLocalHost)

  private def resolveFromEnv(context: GpfdistContext): Option[InetAddress] = context.serverEnvName.value
    .flatMap { envVar =>
      sys.env.get(envVar)
        .flatMap { rawValue =>
          // An unresolvable value is logged and treated as absent, so resolution falls through
          // instead of throwing.
          Try(InetAddress.getByName(rawValue)) match {
            case Success(addr) => Some(addr)
            case Failure(ex) =>
              log.warn(s"Failed to resolve '$rawValue' from env var '$envVar', trying next option", ex)
              None
          }
        }
    }

  private def resolveFromInterfaceName(context: GpfdistContext): Option[InetAddress] =
    context.gpfdistHostnameNetworkInterfaceName.value
      .flatMap { interfaceName =>
        Option(NetworkInterface.getByName(interfaceName)) match {
          case Some(ni) if ni.isUp =>
            ni.getInetAddresses.asScala.find(a => a.isInstanceOf[Inet4Address] && !a.isLoopbackAddress).orElse {
              log.warn(s"Interface '$interfaceName' has no usable address, trying next option")
              None
            }

          case _ =>
            log.warn(s"Interface '$interfaceName' not available or down, trying next option")
            None
        }
      }

  private def resolveFirstActiveInterface(): Option[InetAddress] = {
    NetworkInterface.getNetworkInterfaces.asScala.toSeq
      .filter(ni => ni.isUp && !ni.isLoopback && !ni.isVirtual)
      .flatMap(_.getInetAddresses.asScala)
      .find(!_.isLoopbackAddress)
  }

  private def getNextPort(context: GpfdistContext): Int =
    // With default port 8000 and range 100 this yields 8000 to 8099, since nextInt excludes its
    // bound; a range of zero or less makes nextInt throw.
    context.gpfdistDefaultPort + random.nextInt(context.gpfdistDefaultPortRange)

  /**
   * Both sockets are closed when the block ends, freeing the port for the real server; a bind
   * exception on either one becomes a Failure.
   */
  private def isPortAvailable(port: Int): Try[Int] = Using.Manager { use =>
    use(new ServerSocket(port))
    use(new DatagramSocket(port))
    port
  }

  @tailrec
  private def retry[T](n: Int)(fn: => Try[T]): T = {
    fn match {
      case Success(value) => value
      case Failure(exception) =>
        log.error("Failed to start HTTP server:", exception)
        // n counts total attempts, so n = 3 means three tries, and the last failure is rethrown to
        // the caller.
        if (n > 1) retry(n - 1)(fn) else throw exception
    }
  }
}
