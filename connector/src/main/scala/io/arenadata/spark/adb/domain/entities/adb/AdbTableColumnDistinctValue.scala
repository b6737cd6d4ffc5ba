/*
 * Wraps one distinct column value as a string and defines how it is read from and bound to JDBC
 * statements.
 */
package io.arenadata.spark.adb.domain.entities.adb

import scalikejdbc._

final case class AdbTableColumnDistinctValue(value: String)

object AdbTableColumnDistinctValue {
  // Built once, and found implicitly wherever a value of this type is read or bound
  implicit val binders: Binders[AdbTableColumnDistinctValue] = Binders.of[AdbTableColumnDistinctValue]{
    case bd: String => AdbTableColumnDistinctValue(bd)
    // A null column value maps to null rather than to a wrapped value.
    case null => null
    // Any other type is kept through toString, so the Int 5 becomes "5"; binding always writes
    // value with setString.
    case bd => AdbTableColumnDistinctValue(bd.toString)
  }{v => (stmt, idx) => stmt.setString(idx, v.value)}
}
