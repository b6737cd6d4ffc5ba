/*
 * Splits a column's min/max range into partitionsCount contiguous slices, each given as one Spark
 * source filter. Bounds are turned into Long values (numbers cut to whole ones, dates and timestamps
 * through DateTimeConverter), stepped by an equal stride, and rendered back to literal text for
 * the filters. The first slice also takes NULLs and the last has no upper bound, so with two or
 * more slices every row lands in exactly one.
 */
package io.arenadata.spark.adb.spark3.partitioning

import io.arenadata.spark.adb.domain.converters.DateTimeConverter
import io.arenadata.spark.adb.domain.entities.adb.AdbTableColumnBounds
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._

import scala.util.{Failure, Success}

trait AdbRangePartitioner extends AdbPartitioner with Logging {
  val columnName: String
  val columnType: DataType
  val minMaxBounds: AdbTableColumnBounds
  val partitionsCount: Int

  /**
   * Example: bounds 0 and 100 with 4 slices give a stride of 25 and the filters "< 25 OR IS NULL",
   * ">= 25 AND < 50", ">= 50 AND < 75" and ">= 75"; bounds 1 and 10 with 3 slices give a stride of
   * 3 - 0 = 3, so integer division can leave the top slice wider.
   */
  override def generatePartitions(): Array[AdbPartition] = {
    val lowerBoundValue = toInternalBoundValue(minMaxBounds.lower, columnType)
    val upperBoundValue = toInternalBoundValue(minMaxBounds.upper, columnType)

    // Each bound is divided separately so that upperBoundValue - lowerBoundValue cannot overflow.
    val stride = upperBoundValue / partitionsCount - lowerBoundValue / partitionsCount

    var currentValue = lowerBoundValue
    val partitions = new Array[AdbPartition](partitionsCount)
    for (i <- 0 until partitionsCount) {
      // The lower bound is built before currentValue advances, so it equals the previous slice's
      // upper bound and no gap or overlap can arise.
      val lBound = if (i != 0) GreaterThanOrEqual(columnName, toBoundValueInWhereClause(currentValue, columnType)) else null
      currentValue += stride
      val uBound = if (i != partitionsCount - 1) LessThan(columnName, toBoundValueInWhereClause(currentValue, columnType)) else null

      val whereFilter = if (uBound == null) lBound
      else if (lBound == null) Or(uBound, IsNull(columnName))
      else And(lBound, uBound)

      partitions(i) = AdbPartition(i, Array(whereFilter))
    }
    log.debug(s"Number of partitions: $partitionsCount, WHERE filters of these partitions: ${partitions.map(ap => ap.whereFilters.mkString(" AND ")).mkString(", ")}")
    partitions
  }

  /**
   * Any column type other than numeric, date or timestamp ends in a MatchError.
   */
  private def toInternalBoundValue(value: String, columnType: DataType): Long = columnType match {
    case _: NumericType => BigDecimal(value).toLong
    case DateType => DateTimeConverter.parseDateToLong(value) match {
      case Success(v) => v
      case Failure(e) => throw e
    }
    case TimestampType => DateTimeConverter.parseTemporalUnitToLong(value)
  }

  private def toBoundValueInWhereClause(value: Long, columnType: DataType): String = {
    def dateTimeToString(): String = {
      columnType match {
        // Spark counts DateType values in days, hence the Int conversion, and toJavaTimestamp
        // reads a microsecond count.
        case DateType => DateTimeUtils.toJavaDate(value.toInt).toString
        case TimestampType => DateTimeUtils.toJavaTimestamp(value).toString
      }
    }

    columnType match {
      case _: NumericType => value.toString
      case DateType | TimestampType => dateTimeToString()
    }
  }
}
