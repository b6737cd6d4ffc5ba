/*
 * Checks that the row converter and the column-vector converter turn the same CSV text into the
 * same Spark value for each supported type. It also checks how null and empty text are handled,
 * which text is refused, how timestamps with and without an offset are parsed, and that
 * CsvTypeMapper's output parses back to the same value. The types and texts sequences pair up by
 * position and are shared by the first and last tests.
 */
package io.arenadata.spark.adb.domain

import io.arenadata.spark.adb.domain.converters.{CsvToColumnVectorConverter, CsvToSpecificInternalRowConverter, DateTimeConverter}
import io.arenadata.spark.adb.domain.mappers.CsvTypeMapper
import org.apache.spark.sql.catalyst.expressions.SpecificInternalRow
import org.apache.spark.sql.execution.vectorized.OnHeapColumnVector
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.{CalendarInterval, UTF8String}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.sql.Timestamp
import java.time.{Instant, LocalDateTime, ZoneOffset}

/**
 * The CSV text rules both converters share, and the text CsvTypeMapper writes for the database.
 */
class ConvertersTest {
  /**
   * Paired index by index with texts, so adding a type means adding its text at the same position.
   */
  private val types = Seq(ByteType, ShortType, IntegerType, LongType, FloatType, DoubleType, DecimalType(6, 2),
    StringType, BinaryType, BooleanType, TimestampType, DateType, CalendarIntervalType)
  private val texts = Seq("12", "-300", "70000", "10000000000", "1.5", "-0.25", "12.5",
    "text", "\\x4142", "t", "2024-01-02 03:04:05.5+03", "2024-01-02", "1 day 2 mons")

  /**
   * A one-field row whose value sits at ordinal 0.
   */
  private def row(field: StructField, text: String): SpecificInternalRow = {
    val row = new SpecificInternalRow(Seq(field.dataType))
    CsvToSpecificInternalRowConverter.appendValue(row, field, 0, text)
    row
  }

  private def vector(field: StructField, text: String): OnHeapColumnVector = {
    // The vector has room for 4 values, and only position 0 is written.
    val vector = new OnHeapColumnVector(4, field.dataType)
    CsvToColumnVectorConverter.appendValue(vector, field, 0, text)
    vector
  }

  @Test
  def bothConvertersParseEveryTypeAlike(): Unit = {
    types.zip(texts).foreach { case (dataType, text) =>
      val field = StructField("f", dataType)
      val fromRow = row(field, text).get(0, dataType)
      val v = vector(field, text)
      // Vectors have a getter per physical type, and Spark stores dates as Int days and timestamps
      // as Long microseconds, so those share getters with Int and Long.
      val got = dataType match {
        case BinaryType => v.getBinary(0).toSeq
        case StringType => v.getUTF8String(0)
        case t: DecimalType => v.getDecimal(0, t.precision, t.scale)
        case CalendarIntervalType => v.getInterval(0)
        case ByteType => v.getByte(0)
        case ShortType => v.getShort(0)
        case IntegerType | DateType => v.getInt(0)
        case LongType | TimestampType => v.getLong(0)
        case FloatType => v.getFloat(0)
        case DoubleType => v.getDouble(0)
        case BooleanType => v.getBoolean(0)
      }
      // Arrays compare by reference, so the row's bytes become Seq to match the vector side.
      val expected = fromRow match {
        case bytes: Array[Byte] => bytes.toSeq
        case other => other
      }
      assertEquals(expected, got, s"$dataType from '$text'")
    }
    assertEquals(Seq[Byte](0x41, 0x42), row(StructField("f", BinaryType), "\\x4142").getBinary(0).toSeq)
    // 03:04:05 at +03 is 00:04:05 UTC, and the .5 seconds adds 500000 microseconds.
    assertEquals(LocalDateTime.of(2024, 1, 2, 0, 4, 5, 500000000).toEpochSecond(ZoneOffset.UTC) * 1000000 + 500000,
      row(StructField("f", TimestampType), "2024-01-02 03:04:05.5+03").getLong(0))
    // Spark's CalendarInterval takes months, days and microseconds, so "1 day 2 mons" gives (2, 1,
    // 0).
    assertEquals(new CalendarInterval(2, 1, 0), row(StructField("f", CalendarIntervalType), "1 day 2 mons").getInterval(0))
  }

  @Test
  def nullAndEmptyTextFollowTheFieldsRules(): Unit = {
    val notNull = StructField("f", IntegerType, nullable = false)
    // A non-nullable integer field refuses null text on both paths.
    assertThrows(classOf[RuntimeException], () => row(notNull, null))
    assertThrows(classOf[RuntimeException], () => vector(notNull, null))
    val decimal = StructField("f", DecimalType(6, 2), nullable = false)
    // A non-nullable decimal field still stores null text as null, unlike the integer case above.
    assertTrue(row(decimal, null).isNullAt(0))
    assertTrue(vector(decimal, null).isNullAt(0))
    // Empty text stays an empty string for string fields and becomes null for integer and interval
    // fields.
    for (field <- Seq(StructField("f", StringType), StructField("f", IntegerType), StructField("f", CalendarIntervalType))) {
      val r = row(field, "")
      val v = vector(field, "")
      if (field.dataType == StringType) {
        assertEquals(UTF8String.EMPTY_UTF8, r.getUTF8String(0))
        assertEquals(UTF8String.EMPTY_UTF8, v.getUTF8String(0))
      } else {
        assertTrue(r.isNullAt(0))
        assertTrue(v.isNullAt(0))
      }
    }
  }

  @Test
  def badTextIsRefused(): Unit = {
    // Each pair must fail on both paths: 300 is outside the byte range, month 13 does not exist,
    // and an array type has no converter.
    for ((dataType, text) <- Seq(ByteType -> "300", IntegerType -> "12a", BooleanType -> "yes", DateType -> "2024-13-01",
      TimestampType -> "noon", ArrayType(IntegerType) -> "{1}")) {
      val field = StructField("f", dataType)
      assertThrows(classOf[Exception], () => { row(field, text); () }, s"row $dataType '$text'")
      assertThrows(classOf[Exception], () => { vector(field, text); () }, s"vector $dataType '$text'")
    }
    // 123.45 needs precision 5, which DecimalType(3, 2) cannot hold, so the vector path throws
    // ArithmeticException.
    assertThrows(classOf[ArithmeticException], () => vector(StructField("f", DecimalType(3, 2)), "123.45"))
  }

  @Test
  def timestampTextIsTriedWithAndWithoutOffset(): Unit = {
    val utc = DateTimeConverter.parseTemporalUnitToLong("2024-01-02 03:04:05+00")
    // An offset of -01 lies one hour behind UTC, so the same wall time falls 3600 × 1000000
    // microseconds later.
    assertEquals(utc + 3600L * 1000000, DateTimeConverter.parseTemporalUnitToLong("2024-01-02 03:04:05-01"))
    // Text without an offset is read as UTC, giving the same value as +00.
    assertEquals(utc, DateTimeConverter.parseTemporalUnitToLong("2024-01-02 03:04:05"))
    // A five-digit year is accepted and ends up in the same epoch microseconds that LocalDateTime
    // gives.
    assertEquals(LocalDateTime.of(10024, 1, 2, 3, 4, 5).toEpochSecond(ZoneOffset.UTC) * 1000000,
      DateTimeConverter.parseTemporalUnitToLong("10024-01-02 03:04:05"))
    // A date without a time is refused.
    assertThrows(classOf[IllegalArgumentException], () => DateTimeConverter.parseTemporalUnitToLong("2024-01-02"))
    val instant = Timestamp.from(Instant.parse("2024-01-02T03:04:05.5Z"))
    // Each of the four parsers must give the same instant: plain text is read as UTC, and
    // 06:04:05+03 and 02:04:05-01 both equal 03:04:05Z.
    assertEquals(Seq(instant, instant, instant, instant), Seq(DateTimeConverter.parseTimestamp("2024-01-02 03:04:05.5"),
      DateTimeConverter.parseBigTimestamp("2024-01-02 03:04:05.5"), DateTimeConverter.parseTimestampTz("2024-01-02 06:04:05.5+03"),
      DateTimeConverter.parseBigTimestampTz("2024-01-02 02:04:05.5-01")).map(_.get))
    // parseDate gives midnight of the date, the same value Timestamp.valueOf builds.
    assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), DateTimeConverter.parseDate("2024-01-02").get)
    val time = Timestamp.from(Instant.parse("1970-01-01T03:04:05Z"))
    // A time-only value lands on 1970-01-01, and 06:04:05+03 equals 03:04:05 UTC.
    assertEquals(Seq(time, time), Seq(DateTimeConverter.parseTime("03:04:05"), DateTimeConverter.parseTimeTz("06:04:05+03")).map(_.get))
  }

  @Test
  def mapperWritesTextTheDatabaseReadsBackAsTheSameValue(): Unit = {
    // Round trip: parse the text, write it with the mapper, parse the result again, and compare
    // the values via String.valueOf with arrays turned into Seq.
    types.zip(texts).filterNot(t => t._1 == ByteType || t._1 == BooleanType).foreach { case (dataType, text) =>
      val field = StructField("f", dataType)
      val value = row(field, text).get(0, dataType)
      val written = CsvTypeMapper.asString(value, dataType)
      val back = row(field, written).get(0, dataType)
      assertEquals(String.valueOf(value match { case b: Array[Byte] => b.toSeq; case o => o }),
        String.valueOf(back match { case b: Array[Byte] => b.toSeq; case o => o }), s"$dataType as '$written'")
    }
    // 2024-01-01 is day 54 × 365 + 13 leap days = 19723 since the epoch, so 19724 is 2024-01-02.
    assertEquals("2024-01-02", CsvTypeMapper.asString(19724: Any, DateType))
    // 1704153845500000 µs is 19724 × 86400 + 245 seconds plus a half second, so 00:04:05.5 UTC,
    // written with six fraction digits and +00:00.
    assertEquals("2024-01-02 00:04:05.500000+00:00", CsvTypeMapper.asString(1704153845500000L, TimestampType))
    // Small decimals are written in plain notation, not in exponent form.
    assertEquals("0.0000001", CsvTypeMapper.asString(Decimal(BigDecimal("1E-7")), DecimalType(10, 7)))
    // Bytes are written as \x followed by upper-case hex.
    assertEquals("\\x41FF", CsvTypeMapper.asString(Array[Byte](0x41, -1), BinaryType))
    // A null value is written as the text "null".
    assertEquals("null", CsvTypeMapper.asString(null, StringType))
    assertEquals("true", CsvTypeMapper.asString(true, BooleanType))
  }
}
