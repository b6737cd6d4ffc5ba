/*
 * Gives table types a shared MD5 helper that returns lowercase hex.
 */
package io.arenadata.spark.adb.domain.entities.adb

import java.security.MessageDigest

trait AdbTable {
  val tableName: String

  /**
   * Masking makes each byte 0 to 255, so byte -1 becomes 255 and prints as "ff"; the string is
   * encoded with the platform's default charset.
   */
  protected def generateHash(input: String): String =
    MessageDigest.getInstance("MD5")
      .digest(input.getBytes())
      .map(0xFF & _)
      .map { "%02x".format(_) }
      .foldLeft("") {_ + _}
}
