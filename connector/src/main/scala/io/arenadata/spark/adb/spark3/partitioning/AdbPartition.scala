/*
 * One numbered scan slice whose filters are compiled once into SQL.
 */
package io.arenadata.spark.adb.spark3.partitioning

import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import org.apache.spark.sql.sources.Filter

final case class AdbPartition(id: Int, whereFilters: Array[Filter]) {
  /**
   * Filters that compileFilter yields nothing for are skipped, so two filters give "(a) AND (b)"
   * and none gives an empty string.
   */
  val compiledFilters: String = whereFilters
    .flatMap(f => AdbDialect.compileFilter(f))
    .map(p => s"($p)").mkString(" AND ")
}
