/*
 * Writes one CSV text field into a Spark SpecificInternalRow slot, parsing it according to the
 * field's Spark data type. A caller invokes appendValue once per column with the column's index.
 * Null, empty and non-empty text take separate paths. Parse failures are rethrown unchanged. Date,
 * timestamp and interval text goes to the imported DateTimeConverter and IntervalConverter
 * helpers.
 */
package io.arenadata.spark.adb.domain.converters

import org.apache.spark.sql.catalyst.expressions.SpecificInternalRow
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import io.arenadata.spark.adb.domain.converters.DateTimeConverter._
import io.arenadata.spark.adb.domain.converters.IntervalConverter._
import javax.activation.UnsupportedDataTypeException

import java.nio.charset.StandardCharsets
import javax.xml.bind.DatatypeConverter

import scala.util.{Failure, Success, Try}

object CsvToSpecificInternalRowConverter {

  /**
   * Append field value to row. Only strings from csv supported.
   */
  def appendValue(dst: SpecificInternalRow, field: StructField, fieldIndex: Int, fieldValue: String): Unit = {
    if (fieldValue == null) {
      field.dataType match {
        // A null decimal is stored through setDecimal with the declared precision and never
        // throws, even when the field is non-nullable.
        case t: DecimalType => dst.setDecimal(fieldIndex, null, t.precision)
        // Other types accept null only when the schema marks the field nullable.
        case _ if field.nullable => dst.setNullAt(fieldIndex)
        case _ => throw new RuntimeException(s"Null value appeared in non-nullable field with field index $fieldIndex and value $fieldValue")
      }
    } else if (fieldValue.isEmpty) {
      // Empty text stays an empty string for StringType but becomes null for every other type,
      // whatever the field's nullability.
      field.dataType match {
        case _: StringType => dst.update(fieldIndex, UTF8String.EMPTY_UTF8)
        case _ => dst.setNullAt(fieldIndex)
      }
    } else {
      field.dataType match {
        case ByteType =>
          // Text such as "12a", or an out-of-range value such as "300" for a byte, makes the parse
          // throw NumberFormatException.
          Try(fieldValue.toByte) match {
            case Success(x) => dst.setByte(fieldIndex, x)
            case Failure(e) => throw e
          }
        case ShortType =>
          Try(fieldValue.toShort) match {
            case Success(x) => dst.setShort(fieldIndex, x)
            case Failure(e) => throw e
          }
        case IntegerType =>
          Try(fieldValue.toInt) match {
            case Success(x) => dst.setInt(fieldIndex, x)
            case Failure(e) => throw e
          }
        case LongType =>
          Try(fieldValue.toLong) match {
            case Success(x) => dst.setLong(fieldIndex, x)
            case Failure(e) => throw e
          }
        case FloatType =>
          Try(fieldValue.toFloat) match {
            case Success(x) => dst.setFloat(fieldIndex, x)
            case Failure(e) => throw e
          }
        case DoubleType =>
          Try(fieldValue.toDouble) match {
            case Success(x) => dst.setDouble(fieldIndex, x)
            case Failure(e) => throw e
          }
        case _: DecimalType =>
          Try(Decimal.apply(fieldValue)) match {
            // Precision comes from the parsed value, not from the declared type, so "12.50" is
            // stored with precision 4.
            case Success(x) => dst.setDecimal(fieldIndex, x, x.precision)
            case Failure(e) => throw e
          }
        case StringType =>
          Try(UTF8String.fromString(fieldValue)) match {
            case Success(x) => dst.update(fieldIndex, x)
            case Failure(e) => throw e
          }
        case BinaryType =>
          var bytes = Array.empty[Byte]
          Try {
            // Text starting with "\x" is read as hex after those two characters, so "\x4142"
            // gives the bytes 0x41 0x42. Other text is stored as its UTF-8 bytes.
            if (fieldValue.startsWith("\\x")) {
              bytes = DatatypeConverter.parseHexBinary(fieldValue.substring(2))
            } else {
              bytes = fieldValue.getBytes(StandardCharsets.UTF_8)
            }
          } match {
            case Success(_) => dst.update(fieldIndex, bytes)
            case Failure(e) => throw e
          }
        case BooleanType =>
          // Only "t" and "f" are accepted, and any other text throws.
          val toBoolean = fieldValue match {
            case "t" => true
            case "f" => false
            case _ =>
              throw new RuntimeException(s"Null value appeared in non-nullable field with field index $fieldIndex and value $fieldValue")
          }
          dst.setBoolean(fieldIndex, toBoolean)
        case TimestampType =>
          Try(parseTemporalUnitToLong(fieldValue)) match {
            case Success(x) => dst.setLong(fieldIndex, x)
            case Failure(e) => throw e
          }
        case DateType =>
          // parseDateToLong already returns a Try, and its long result is narrowed to int for
          // DateType storage.
          parseDateToLong(fieldValue) match {
            case Success(x) => dst.setInt(fieldIndex, x.toInt)
            case Failure(e) => throw e
          }
        case CalendarIntervalType =>
          Try(valueOf(fieldValue)) match {
            case Success(x) => dst.update(fieldIndex, x)
            case Failure(e) => throw e
          }
        // Any other type, such as arrays, maps or structs, is rejected.
        case t => throw new UnsupportedDataTypeException(s"Type $t")
      }
    }
  }
}
