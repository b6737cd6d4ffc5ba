/*
 * Holds a column's lower and upper bounds as strings.
 */
package io.arenadata.spark.adb.domain.entities.adb

final case class AdbTableColumnBounds(lower: String,
                                      upper: String)
