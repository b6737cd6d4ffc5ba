/*
 * Identifies a write by application, partition and task id, compared by value.
 */
package io.arenadata.spark.adb.spark3.state

case class WriteAttempt(applicationId: String, partitionId: Int, taskId: Long)
