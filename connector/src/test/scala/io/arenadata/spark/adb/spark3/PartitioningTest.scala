/*
 * Checks the WHERE fragments each partitioner produces, in the order it produces them. Range
 * partitioners cut their bounds into equal steps, add the NULL rows to the first range and leave
 * the last range open-ended; the value and segment partitioners give one equality per value or
 * segment.
 */
package io.arenadata.spark.adb.spark3

import io.arenadata.spark.adb.domain.entities.adb.{AdbTableColumnBounds, AdbTableColumnDistinctValue}
import io.arenadata.spark.adb.spark3.partitioning.impl._
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The WHERE text each partitioner gives its partitions, as compiled through AdbDialect.
 */
class PartitioningTest {
  private def filters(partitioner: io.arenadata.spark.adb.spark3.partitioning.AdbPartitioner): Seq[String] =
    partitioner.generatePartitions().toSeq.map(_.compiledFilters)

  @Test
  def rangesCoverEveryRowOnceNullsInTheFirst(): Unit = {
    // Bounds 0 to 100 in 4 partitions give a step of 25, so the cuts fall at 25, 50 and 75,
    // written as quoted strings.
    assertEquals(Seq("((id < '25') OR (id IS NULL))", "((id >= '25') AND (id < '50'))", "((id >= '50') AND (id < '75'))",
      "(id >= '75')"), filters(AdbNumericColumnPartitioner(StructField("id", IntegerType), AdbTableColumnBounds("0", "100"), 4)))
    // 30 days in two puts the cut 15 days after the lower bound.
    assertEquals(Seq("((day < '2024-01-16') OR (day IS NULL))", "(day >= '2024-01-16')"),
      filters(AdbDateTimeColumnPartitioner(StructField("day", DateType), AdbTableColumnBounds("2024-01-01", "2024-01-31"), 2)))
    // 24 hours in two cuts at noon, written with a fractional second.
    assertEquals(Seq("((ts < '2024-01-01 12:00:00.0') OR (ts IS NULL))", "(ts >= '2024-01-01 12:00:00.0')"),
      filters(AdbDateTimeColumnPartitioner(StructField("ts", TimestampType),
        AdbTableColumnBounds("2024-01-01 00:00:00", "2024-01-02 00:00:00"), 2)))
    // The expression text stands where a column name would; -10 to 10 in two cuts at 0.
    assertEquals(Seq("((md5(x) < '0') OR (md5(x) IS NULL))", "(md5(x) >= '0')"),
      filters(AdbLongHashPartitioner("md5(x)", AdbTableColumnBounds("-10", "10"), 2)))
  }

  @Test
  def oneValueOrOneSegmentPerPartition(): Unit = {
    // A null value becomes IS NULL, and a quote inside a value is doubled.
    assertEquals(Seq("(flag = 't')", "(flag IS NULL)", "(flag = 'it''s')"),
      filters(AdbDistinctColumnValuesPartitioner(StructField("flag", BooleanType),
        List(AdbTableColumnDistinctValue("t"), AdbTableColumnDistinctValue(null), AdbTableColumnDistinctValue("it's")))))
    // Segment ids are unquoted, from 0 to the count minus one.
    assertEquals(Seq("(gp_segment_id = 0)", "(gp_segment_id = 1)", "(gp_segment_id = 2)"), filters(AdbSegmentIdColumnPartitioner(3)))
  }
}
