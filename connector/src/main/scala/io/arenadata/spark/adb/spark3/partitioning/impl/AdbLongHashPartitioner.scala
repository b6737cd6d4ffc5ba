/*
 * Configures a range partitioner from a column name, min/max bounds and partition count.
 */
package io.arenadata.spark.adb.spark3.partitioning.impl

import io.arenadata.spark.adb.domain.entities.adb.AdbTableColumnBounds
import io.arenadata.spark.adb.spark3.partitioning.AdbRangePartitioner
import org.apache.spark.sql.types.{DataType, LongType}

final case class AdbLongHashPartitioner(override val columnName: String,
                                        minMaxBounds: AdbTableColumnBounds,
                                        partitionsCount: Int) extends AdbRangePartitioner {
  /**
   * Fixed rather than read from a schema field, so the column is always treated as LongType.
   */
  final override val columnType: DataType = LongType
}
