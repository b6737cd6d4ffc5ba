/*
 * Process-wide registry mapping each ReadAttempt to its ReadAttemptState, shared by every caller
 * in the JVM.
 */
package io.arenadata.spark.adb.spark3.state

import java.util.concurrent.ConcurrentHashMap

import org.apache.spark.internal.Logging

object ReaderState extends Logging {
  val attempts = new ConcurrentHashMap[ReadAttempt, ReadAttemptState]()

  // close gpfdistService, clear buffers, free allocated resources
  def clear(readAttempt: ReadAttempt): Unit = {
    if (attempts.get(readAttempt) != null) {
      try {
        val attempt = attempts.get(readAttempt)
        attempt.clear()
        // The entry is removed only after clear returns; if clear throws, the entry stays and the
        // error is logged and rethrown.
        attempts.remove(readAttempt)
      } catch {
        case e: Exception =>
          log.error(s"Failed to close ReaderState", e)
          throw e
      }
    }
  }
}
