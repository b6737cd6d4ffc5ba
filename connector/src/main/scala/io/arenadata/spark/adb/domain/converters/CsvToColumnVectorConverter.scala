/*
 * Appends one CSV text field to a Spark WritableColumnVector, parsing it according to the field's
 * Spark data type: the columnar twin of CsvToSpecificInternalRowConverter, with the same null,
 * empty and parse rules. A caller invokes appendValue once per column, with the vector of that
 * column.
 */
package io.arenadata.spark.adb.domain.converters

import io.arenadata.spark.adb.domain.converters.DateTimeConverter._
import io.arenadata.spark.adb.domain.converters.IntervalConverter._
import org.apache.spark.sql.execution.vectorized.WritableColumnVector
import org.apache.spark.sql.types._

import java.nio.charset.StandardCharsets
import javax.activation.UnsupportedDataTypeException
import javax.xml.bind.DatatypeConverter

object CsvToColumnVectorConverter {

  /**
   * Append field value to column vector. Only strings from csv supported.
   */
  def appendValue(dst: WritableColumnVector, field: StructField, fieldIndex: Int, fieldValue: String): Unit = {
    if (fieldValue == null) {
      field.dataType match {
        // As in the row converter, a null decimal never throws, even when the field is non-nullable.
        case _: DecimalType => dst.appendNull()
        case _ if field.nullable => appendNull(dst)
        case _ => throw new RuntimeException(s"Null value appeared in non-nullable field with field index $fieldIndex and value $fieldValue")
      }
    } else if (fieldValue.isEmpty) {
      // Empty text stays an empty string for StringType but becomes null for every other type.
      field.dataType match {
        case StringType => dst.appendByteArray(Array.emptyByteArray, 0, 0)
        case _ => appendNull(dst)
      }
    } else {
      field.dataType match {
        case ByteType => dst.appendByte(fieldValue.toByte)
        case ShortType => dst.appendShort(fieldValue.toShort)
        case IntegerType => dst.appendInt(fieldValue.toInt)
        case LongType => dst.appendLong(fieldValue.toLong)
        case FloatType => dst.appendFloat(fieldValue.toFloat)
        case DoubleType => dst.appendDouble(fieldValue.toDouble)
        case t: DecimalType =>
          // A vector stores decimals by its declared precision, so the value takes that precision
          // and scale.
          val decimal = Decimal(fieldValue)
          if (!decimal.changePrecision(t.precision, t.scale))
            throw new ArithmeticException(s"$fieldValue does not fit ${t.catalogString}")
          dst.putDecimal(dst.appendNotNull(), decimal, t.precision)
        case StringType =>
          val bytes = fieldValue.getBytes(StandardCharsets.UTF_8)
          dst.appendByteArray(bytes, 0, bytes.length)
        case BinaryType =>
          // Text starting with "\x" is read as hex after those two characters, other text as its
          // UTF-8 bytes.
          val bytes = if (fieldValue.startsWith("\\x")) DatatypeConverter.parseHexBinary(fieldValue.substring(2))
          else fieldValue.getBytes(StandardCharsets.UTF_8)
          dst.appendByteArray(bytes, 0, bytes.length)
        case BooleanType =>
          // Only "t" and "f" are accepted, and any other text throws.
          val toBoolean = fieldValue match {
            case "t" => true
            case "f" => false
            case _ =>
              throw new RuntimeException(s"Null value appeared in non-nullable field with field index $fieldIndex and value $fieldValue")
          }
          dst.appendBoolean(toBoolean)
        case TimestampType => dst.appendLong(parseTemporalUnitToLong(fieldValue))
        case DateType => dst.appendInt(parseDateToLong(fieldValue).get.toInt)
        case CalendarIntervalType =>
          val interval = valueOf(fieldValue)
          dst.appendStruct(false)
          dst.getChild(0).appendInt(interval.months)
          dst.getChild(1).appendInt(interval.days)
          dst.getChild(2).appendLong(interval.microseconds)
        // Any other type, such as arrays, maps or structs, is rejected.
        case t => throw new UnsupportedDataTypeException(s"Type $t")
      }
    }
  }

  // An interval vector is a struct of months, days and microseconds, whose children take the null too.
  private def appendNull(dst: WritableColumnVector): Unit = dst.dataType() match {
    case CalendarIntervalType => dst.appendStruct(true)
    case _ => dst.appendNull()
  }
}
