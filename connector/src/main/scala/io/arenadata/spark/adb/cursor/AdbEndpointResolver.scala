/*
 * Turns a cursor endpoint as the database lists it into the endpoint the executor connects to. The
 * active resolver keeps the endpoint as listed unless another one is set.
 */
package io.arenadata.spark.adb.cursor

import io.arenadata.spark.adb.jdbc.entities.GpEndpoint

trait AdbEndpointResolver {
  def resolve(endpoint: GpEndpoint): GpEndpoint
}

object AdbEndpointResolver {
  @volatile var activeResolver: AdbEndpointResolver = (endpoint: GpEndpoint) => endpoint
}
