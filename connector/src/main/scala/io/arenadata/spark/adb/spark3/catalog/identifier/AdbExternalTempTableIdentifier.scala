/*
 * Names a temporary external table by its bare name only, with no schema prefix.
 */
package io.arenadata.spark.adb.spark3.catalog.identifier

import io.arenadata.spark.adb.domain.entities.adb.AdbTable

final case class AdbExternalTempTableIdentifier(tableName: String) extends AdbTable {
  override def toString: String = tableName
}
