/*
 * Converts interval text to a Spark CalendarInterval by rewriting abbreviated unit names into
 * words that stringToInterval parses, and converts back with toString.
 */
package io.arenadata.spark.adb.domain.converters

import org.apache.spark.sql.catalyst.util.IntervalUtils.stringToInterval
import org.apache.spark.unsafe.types.{CalendarInterval, UTF8String}

object IntervalConverter {
  private val substitutions = Map("mons" -> "month", "mins" -> "minutes", "secs" -> "seconds")

  def valueOf(str: String): CalendarInterval = {
    // Plain substring replacement applied in map order, so "2 mons" becomes "2 month".
    stringToInterval(
      UTF8String.fromString(
        substitutions
          .foldLeft(str)((a, b) => a.replace(b._1, b._2))
      ))
  }

  def asString(calendarInterval: CalendarInterval): String = calendarInterval.toString
}
