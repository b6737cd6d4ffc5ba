/*
 * Configures a range partitioner whose column name and type both come from one Spark StructField.
 */
package io.arenadata.spark.adb.spark3.partitioning.impl

import io.arenadata.spark.adb.domain.entities.adb.AdbTableColumnBounds
import io.arenadata.spark.adb.spark3.partitioning.AdbRangePartitioner
import org.apache.spark.sql.types.{DataType, StructField}

final case class AdbNumericColumnPartitioner(column: StructField, minMaxBounds: AdbTableColumnBounds, partitionsCount: Int) extends AdbRangePartitioner {
  /**
   * Name and type are read once at construction, so they always match the given field.
   */
  override val columnName: String = column.name
  override val columnType: DataType = column.dataType
}
