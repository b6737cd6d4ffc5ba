/*
 * Process-wide registry mapping each WriteAttempt to its WriteAttemptState, shared by every caller
 * in the JVM.
 */
package io.arenadata.spark.adb.spark3.state

import java.util.concurrent.ConcurrentHashMap

import org.apache.spark.internal.Logging

object WriterState extends Logging {
  val attempts = new ConcurrentHashMap[WriteAttempt, WriteAttemptState]()

  // close processing services, wait for the ADB query, stop the gpfdist server
  def clear(writeAttempt: WriteAttempt): Unit = {
    val attempt = attempts.get(writeAttempt)
    if (attempt != null) {
      try {
        attempt.clear()
        attempts.remove(writeAttempt)
      } catch {
        case e: Exception =>
          log.error(s"Failed to close WriterState", e)
          throw e
      }
    }
  }
}
