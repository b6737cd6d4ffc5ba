/*
 * Holds the settings for a gpfdist server: how its hostname is resolved, an optional port, and
 * numeric defaults for the port, port range and retry count. Every field has a default, so an
 * empty context is valid. The companion apply builds one from GenericConnectorOptions.
 */
package io.arenadata.spark.adb.gpfdist.server.context

import io.arenadata.spark.adb.domain.entities.options.impl.Options.{GpfdistHostnameEnvVariable, GpfdistHostnameNetworkInterfaceName, GpfdistPort, GpfdistUseWorkerHostnameFlag}
import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions

case class GpfdistContext(serverEnvName: GpfdistHostnameEnvVariable = GpfdistHostnameEnvVariable(None),
                          gpfdistPort: GpfdistPort = GpfdistPort(None),
                          gpfdistUseWorkerHostnameFlag: GpfdistUseWorkerHostnameFlag = GpfdistUseWorkerHostnameFlag(false),
                          gpfdistHostnameNetworkInterfaceName: GpfdistHostnameNetworkInterfaceName = GpfdistHostnameNetworkInterfaceName(None),
                          gpfdistDefaultPort: Int = 8080,
                          gpfdistDefaultPortRange: Int = 10000,
                          gpfdistDefaultRetryCount: Int = 10)

object GpfdistContext {
  /**
   * Named arguments copy the four option wrappers by name, so their order here does not matter.
   * The three numeric defaults always keep their declared values and are not read from the
   * options.
   */
  def apply(genericConnectorOptions: GenericConnectorOptions): GpfdistContext = {
    GpfdistContext(
      gpfdistUseWorkerHostnameFlag = genericConnectorOptions.gpfdistUseWorkerHostnameFlag,
      gpfdistHostnameNetworkInterfaceName = genericConnectorOptions.gpfdistHostnameNetworkInterfaceName,
      serverEnvName = genericConnectorOptions.gpfdistHostnameEnvVariable,
      gpfdistPort = genericConnectorOptions.gpfdistPort
    )
  }
}
