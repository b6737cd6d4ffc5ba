/*
 * Spark input partition that carries nothing but a precomputed row count.
 */
package io.arenadata.spark.adb.spark3.partition

import org.apache.spark.sql.connector.read.InputPartition

final case class AdbCountInputPartition(numRows: Long) extends InputPartition
