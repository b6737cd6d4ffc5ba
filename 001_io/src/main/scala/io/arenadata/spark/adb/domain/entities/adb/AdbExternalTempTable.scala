/*
 * Names a temporary external table by its bare name only, with no schema prefix.
 */
package io.arenadata.spark.adb.domain.entities.adb

final case class AdbExternalTempTable(tableName: String) extends AdbTable {
  override def toString: String = tableName
}
