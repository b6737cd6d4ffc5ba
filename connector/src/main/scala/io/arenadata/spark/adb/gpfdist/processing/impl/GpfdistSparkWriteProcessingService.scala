/*
 * Parses a UTF-8 CSV input stream into rows for one read attempt: every processRows call builds a
 * fresh univocity CsvParser whose settings route parsed records to the same
 * SparkInternalRowProcessor, created once per service.
 */
package io.arenadata.spark.adb.gpfdist.processing.impl

import com.univocity.parsers.csv.CsvParser
import io.arenadata.spark.adb.gpfdist.processing.setting.CsvSettingsFactory
import io.arenadata.spark.adb.gpfdist.processing.{GpfdistWriteProcessingService, SparkInternalRowProcessor}
import io.arenadata.spark.adb.spark3.state.ReadAttempt

import java.io.InputStream

class GpfdistSparkWriteProcessingService(readAttempt: ReadAttempt) extends GpfdistWriteProcessingService {
  private val processor = new SparkInternalRowProcessor(readAttempt)

  override def processRows(inputStream: InputStream): Unit = {
    new CsvParser(CsvSettingsFactory.of(processor)).parse(inputStream, "UTF-8")
  }
}
