/*
 * Turns single field values into the text written for CSV output. Nulls become the word null, byte
 * arrays become hex text, intervals go through IntervalConverter, and any other value uses its own
 * toString.
 */
package io.arenadata.spark.adb.domain.mappers

import io.arenadata.spark.adb.domain.converters.IntervalConverter
import javax.xml.bind.DatatypeConverter
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.CalendarInterval

import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDate, ZoneId}

import scala.util.Try

/**
  * Csv types mapper
  */
object CsvTypeMapper {

  /**
    * Map [[Any]] to string
    *
    * @param fieldIndex - field index
    * @param fieldValue - field value
    * @return string representation
    */
  def asString(fieldIndex: Int, fieldValue: Any): String =
    // Cases are tried in order, so the null check must come first, before any type pattern or
    // toString call is reached.
    fieldValue match {
      case a if a == null => "null"
      // For example, Array(1, 255) becomes \x01FF, as the hex printer emits uppercase digits; a
      // failure is rethrown with the field index and value.
      case a: Array[Byte] =>
        Try("\\x" + DatatypeConverter.printHexBinary(a))
          .toOption.getOrElse(throw new RuntimeException(s"Can't cast field with field index $fieldIndex and value $fieldValue"))
      case a: CalendarInterval =>
        Try(IntervalConverter.asString(a))
          .toOption.getOrElse(throw new RuntimeException(s"Can't cast field with field index $fieldIndex and value $fieldValue"))
      // Strings, numbers and any other type fall through here unchanged apart from toString.
      case a => a.toString
    }

  private val timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSxxx")

  /**
    * Map a Spark internal value of the given type to the text the database reads back as the same
    * value: days as a date, microseconds as a timestamp with the JVM zone's offset, decimals
    * without exponent, bytes as \x hex, intervals through IntervalConverter
    *
    * @param fieldValue - internal value, null for SQL NULL
    * @param dataType   - its Spark type
    * @return string representation
    */
  def asString(fieldValue: Any, dataType: DataType): String = (fieldValue, dataType) match {
    case (null, _) => "null"
    case (days: Int, DateType) => LocalDate.ofEpochDay(days).toString
    case (micros: Long, TimestampType) =>
      timestampFormatter.format(Instant.EPOCH.plusNanos(micros * 1000).atZone(ZoneId.systemDefault))
    case (decimal: Decimal, _) => decimal.toJavaBigDecimal.toPlainString
    case (value, _) => asString(0, value)
  }
}
