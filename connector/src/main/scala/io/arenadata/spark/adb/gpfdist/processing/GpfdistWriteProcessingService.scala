/*
 * Takes a whole input stream of incoming row data in a single call.
 */
package io.arenadata.spark.adb.gpfdist.processing

import java.io.InputStream

trait GpfdistWriteProcessingService {
  def processRows(inputStream: InputStream): Unit
}
