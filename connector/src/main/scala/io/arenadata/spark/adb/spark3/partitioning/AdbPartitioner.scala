/*
 * Contract for splitting a table scan into AdbPartition slices.
 */
package io.arenadata.spark.adb.spark3.partitioning

trait AdbPartitioner {
  def generatePartitions(): Array[AdbPartition]
}
