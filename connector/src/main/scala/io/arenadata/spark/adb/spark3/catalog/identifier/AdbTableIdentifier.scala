/*
 * Names a table within a schema and derives per-segment names for temporary external tables from
 * it.
 */
package io.arenadata.spark.adb.spark3.catalog.identifier

import io.arenadata.spark.adb.domain.entities.adb.AdbTable

import scala.util.hashing.MurmurHash3

final case class AdbTableIdentifier(schemaName: String, tableName: String) extends AdbTable {
  override def toString: String = s"$schemaName.$tableName"

  /**
   * Builds names shaped like spark_<md5>_<segmentId>_<murmur>, so the same inputs always give the
   * same name.
   */
  def generateExternalTableIdent(applicationId: String,
                                 segmentId: Int,
                                 ending: String): AdbExternalTempTableIdentifier = {
    // The MD5 of applicationId plus ending is always 32 hex characters.
    val md5: String = generateHash(applicationId + ending)
    // The shift clears the sign bit, so a hash of -2 becomes 2147483647 and no minus sign enters
    // the name.
    val murmur: Long = MurmurHash3.stringHash(tableName) >>> 1 & Long.MaxValue

    AdbExternalTempTableIdentifier(
      s"spark_${md5}_${segmentId}_${murmur}"
    )
  }
}
