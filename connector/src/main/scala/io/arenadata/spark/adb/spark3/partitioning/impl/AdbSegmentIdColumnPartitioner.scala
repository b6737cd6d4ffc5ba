/*
 * Splits a read into one partition per gp_segment_id from 0 to partitionsCount-1, each filtering
 * on its own id.
 */
package io.arenadata.spark.adb.spark3.partitioning.impl

import io.arenadata.spark.adb.spark3.partitioning.{AdbPartition, AdbPartitioner}
import org.apache.spark.sql.sources.EqualTo

final case class AdbSegmentIdColumnPartitioner(partitionsCount: Int) extends AdbPartitioner {
  override def generatePartitions(): Array[AdbPartition] = {
    // A count of zero yields an empty array; a negative count throws here.
    val partitions = new Array[AdbPartition](partitionsCount)
    (0 until partitionsCount)
      .foreach(segmentId => partitions(segmentId) = AdbPartition(segmentId, Array(EqualTo("gp_segment_id", segmentId))))
    partitions
  }
}
