/*
 * Turns a list of distinct column values into one partition per value, each holding a single
 * filter on that column, so each reader fetches only its own value's rows.
 */
package io.arenadata.spark.adb.spark3.partitioning.impl

import io.arenadata.spark.adb.domain.entities.adb.AdbTableColumnDistinctValue
import io.arenadata.spark.adb.spark3.partitioning.{AdbPartition, AdbPartitioner}
import org.apache.spark.sql.sources.{EqualTo, IsNull}
import org.apache.spark.sql.types.StructField

final case class AdbDistinctColumnValuesPartitioner(column: StructField,
                                                    columnValues: List[AdbTableColumnDistinctValue]) extends AdbPartitioner {
  override def generatePartitions(): Array[AdbPartition] = {
    val partitions = new Array[AdbPartition](columnValues.length)
    columnValues.zipWithIndex
      .foreach {
        case (elem, i) =>
          // Null needs IsNull, since SQL equality with null matches no rows; partition index i is
          // the value's list position.
          if (elem.value == null)
            partitions(i) = AdbPartition(i, Array(IsNull(column.name)))
          else
            partitions(i) = AdbPartition(i, Array(EqualTo(column.name, elem.value)))
      }
    partitions
  }
}
