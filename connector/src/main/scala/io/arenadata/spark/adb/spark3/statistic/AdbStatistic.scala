/*
 * Statistics a scan reports to Spark: estimated size in bytes and row count, either may be empty.
 */
package io.arenadata.spark.adb.spark3.statistic

import org.apache.spark.sql.connector.read.Statistics

import java.util.OptionalLong

class AdbStatistic(sizeInBytes: OptionalLong, numRows: OptionalLong) extends Statistics {
  override def sizeInBytes(): OptionalLong = sizeInBytes

  override def numRows(): OptionalLong = numRows
}
