/*
 * Implements Spark's connector Batch interface, whose two methods plan input partitions and create
 * the partition reader factory.
 */
package io.arenadata.spark.adb.spark3.batch

import org.apache.spark.sql.connector.read.{Batch, InputPartition, PartitionReaderFactory}

class AdbBatch extends Batch {
  override def planInputPartitions(): Array[InputPartition] = ???

  override def createReaderFactory(): PartitionReaderFactory = ???
}
