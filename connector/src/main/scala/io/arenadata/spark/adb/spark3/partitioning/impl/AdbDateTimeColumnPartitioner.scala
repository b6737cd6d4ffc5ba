/*
 * Configures a range partitioner for a date or timestamp column, taking name and type from one
 * Spark StructField.
 */
package io.arenadata.spark.adb.spark3.partitioning.impl

import io.arenadata.spark.adb.domain.entities.adb.AdbTableColumnBounds
import io.arenadata.spark.adb.spark3.partitioning.AdbRangePartitioner
import org.apache.spark.sql.types.{DataType, StructField}

final case class AdbDateTimeColumnPartitioner(column: StructField, minMaxBounds: AdbTableColumnBounds, partitionsCount: Int) extends AdbRangePartitioner {
  override val columnName: String = column.name
  override val columnType: DataType = column.dataType
}
