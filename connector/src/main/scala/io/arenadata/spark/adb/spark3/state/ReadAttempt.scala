/*
 * Identifies a read by application and partition id; case-class equality compares by value.
 */
package io.arenadata.spark.adb.spark3.state

case class ReadAttempt(applicationId: String, partitionId: Int)
