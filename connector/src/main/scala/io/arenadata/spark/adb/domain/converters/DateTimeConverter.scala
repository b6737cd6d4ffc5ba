/*
 * Parses date and time text into Long counts and java.sql.Timestamp values. Formatters are built
 * once at load and feed the parse methods. Each *ToLong method turns the parsed value into an
 * Instant and then, through instantToMicros, into microseconds since the epoch; each Timestamp
 * variant turns those microseconds back into an instant, and a date into its midnight in the
 * local zone. Text without a zone is read in the JVM default zone captured at load, while text
 * carrying an offset uses that offset.
 * parseTemporalUnitToLong tries several parsers in a fixed order and returns the first success.
 */
package io.arenadata.spark.adb.domain.converters

import java.sql.Timestamp
import java.time._
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.{ChronoField, ChronoUnit}
import java.time.temporal.ChronoField.{EPOCH_DAY, INSTANT_SECONDS, MICRO_OF_SECOND, SECOND_OF_DAY, YEAR}

import scala.util.Try

object DateTimeConverter {
  private val epochDate =  LocalDate.parse("1970-01-01")
  /**
   * Read once when the object initialises, so a later change to the JVM default zone is not seen.
   */
  private val localTimeZone = ZoneId.systemDefault

  private val dateFormatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")
  private val timeFormatter = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")
  /**
   * Accepts an optional fraction of zero to six digits after a decimal point, then an optional
   * offset such as +03:00 or +03.
   */
  private val timeTzFormatter = new DateTimeFormatterBuilder()
    .append(timeFormatter)
    .appendFraction(MICRO_OF_SECOND, 0, 6, true)
    .appendPattern("[xxx][x]")
    .toFormatter

  private val timestampFormatter = new DateTimeFormatterBuilder()
    .append(dateFormatter)
    .appendLiteral(" ")
    .append(timeFormatter)
    .appendFraction(MICRO_OF_SECOND, 0, 6, true)
    .toFormatter
  /**
   * The year takes four to nine digits, so years beyond 9999 can be parsed.
   */
  private val bigTimestampFormatter = new DateTimeFormatterBuilder()
    .appendValueReduced(YEAR, 4, 9, 1000)
    .appendPattern("-MM-dd")
    .appendLiteral(" ")
    .append(timeFormatter)
    .appendFraction(MICRO_OF_SECOND, 0, 6, true)
    .toFormatter
  private val timestampTzFormatter = new DateTimeFormatterBuilder()
    .append(dateFormatter)
    .appendLiteral(" ")
    .append(timeFormatter)
    .appendFraction(MICRO_OF_SECOND, 0, 6, true)
    .appendPattern("[xxx][x]")
    .toFormatter
  private val bigTimestampTzFormatter = new DateTimeFormatterBuilder()
    .appendValueReduced(YEAR, 4, 9, 1000)
    .appendPattern("-MM-dd")
    .appendLiteral(" ")
    .append(timeFormatter)
    .appendFraction(MICRO_OF_SECOND, 0, 6, true)
    .appendPattern("[xxx][x]")
    .toFormatter

  /**
   * Whole seconds are scaled to microseconds and the sub-second part is added, so an instant 1.5
   * seconds past the epoch gives 1000000 + 500000 = 1500000.
   */
  private def instantToMicros(instant: Instant): Long = instant.getLong(INSTANT_SECONDS) *
    1000L * 1000L + instant.getLong(MICRO_OF_SECOND)

  private def microsToTimestamp(micros: Long): Timestamp = Timestamp.from(Instant.EPOCH.plus(micros, ChronoUnit.MICROS))

  def parseDateToLong(value: String): Try[Long] = {
    // The result is the count of days since 1970-01-01, so 1970-01-03 gives 2.
    Try(LocalDate.parse(value, dateFormatter).getLong(EPOCH_DAY))
  }

  def parseDate(value: String): Try[Timestamp] = {
    parseDateToLong(value).flatMap(v => Try(Timestamp.from(LocalDate.ofEpochDay(v).atStartOfDay(localTimeZone).toInstant)))
  }

  def parseTimestampToLong(value: String): Try[Long] = {
    Try {
      val instant = LocalDateTime.parse(value, timestampFormatter).atZone(localTimeZone).toInstant
      instantToMicros(instant)
    }
  }

  def parseBigTimestampToLong(value: String): Try[Long] = {
    Try{
      val instant = LocalDateTime.parse(value, bigTimestampFormatter).atZone(localTimeZone).toInstant
      instantToMicros(instant)
    }
  }

  def parseTimestamp(value: String): Try[Timestamp] = {
    parseTimestampToLong(value).flatMap(v => Try(microsToTimestamp(v)))
  }

  def parseBigTimestamp(value: String): Try[Timestamp] = {
    parseBigTimestampToLong(value).flatMap(v => Try(microsToTimestamp(v)))
  }

  def parseTimestampTzToLong(value: String): Try[Long] = {
    Try {
      val instant = OffsetDateTime.parse(value, timestampTzFormatter).toInstant
      instantToMicros(instant)
    }
  }

  def parseBigTimestampTzToLong(value: String): Try[Long] = {
    Try {
      val instant = OffsetDateTime.parse(value, bigTimestampTzFormatter).toInstant
      instantToMicros(instant)
    }
  }

  def parseTimestampTz(value: String): Try[Timestamp] = {
    parseTimestampTzToLong(value).flatMap(v => Try(microsToTimestamp(v)))
  }

  def parseBigTimestampTz(value: String): Try[Timestamp] = {
    parseBigTimestampTzToLong(value).flatMap(v => Try(microsToTimestamp(v)))
  }

  def parseTimeToLong(value: String): Try[Long] = {
    Try{
      // Uses the default ISO time format, anchored on 1970-01-01 in the local zone, so with the
      // zone at UTC+3, 03:00:00 gives 0.
      val instant = LocalTime.parse(value).atDate(epochDate).atZone(localTimeZone).toInstant
      instantToMicros(instant)
    }
  }

  def parseTime(value: String): Try[Timestamp] = {
    parseTimeToLong(value).flatMap(v => Try(microsToTimestamp(v)))
  }

  def parseTimeTzToLong(value: String): Try[Long] = {
    Try {
      val offsetTime = OffsetTime.parse(value, timeTzFormatter)
      val secondOfDay = offsetTime.getLong(SECOND_OF_DAY)
      // Subtracting the offset moves the time of day to UTC, so "12:00:00+03" gives (43200 -
      // 10800) seconds, which is 32400000000 microseconds before the fraction is added.
      val offsetSeconds = offsetTime.getLong(ChronoField.OFFSET_SECONDS)
      // microseconds of the day in UTC
      val offsetMicrosOfDay = (secondOfDay - offsetSeconds) * 1000L * 1000L
      (offsetMicrosOfDay + offsetTime.getLong(MICRO_OF_SECOND))
    }
  }

  def parseTimeTz(value: String): Try[Timestamp] = {
    parseTimeTzToLong(value).flatMap(v => Try(microsToTimestamp(v)))
  }

  // Returns the result of the first function that parses the value successfully
  def parseTemporalWithFunctions(value: String, parseFunctions: List[String => Try[Long]]): Long = {
    // The return inside the closure exits the whole method, not just the lambda.
    parseFunctions.foreach(function => {
      val temporal = function(value)
      if (temporal.isSuccess) {
        return temporal.get
      }
    })
    // Reached only when every function has failed, including when the list is empty.
    throw new IllegalArgumentException(s"Cannot parseTemporalUnit from $value")
  }

  def parseTemporalUnitToLong(value: String): Long = {
    // Formats without a zone come before those with an offset, since the plain formatters reject
    // trailing offsets, and the wide-year formatters come last, so ordinary text is matched by the
    // standard formatters first.
    parseTemporalWithFunctions(
      value,
      List[String => Try[Long]](parseTimestampToLong, parseTimestampTzToLong, parseTimeToLong, parseTimeTzToLong,
        parseBigTimestampToLong, parseBigTimestampTzToLong))
  }
}
