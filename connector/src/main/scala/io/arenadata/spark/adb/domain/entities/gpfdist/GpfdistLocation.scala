package io.arenadata.spark.adb.domain.entities.gpfdist

case class GpfdistLocation(hostIpAddress: String, port: Int, path: String) {
  /**
   * Builds the quoted gpfdist location string
   *
   * @return string in gp format
   **/
  override def toString: String = s"'gpfdist://${hostIpAddress}:${port}/${path}'"
}
