/*
 * Writes Spark InternalRows as CSV text to one segment's gpfdist output stream, with an optional
 * header row written once at construction. processRow formats every schema column through
 * CsvTypeMapper, writes the row and flushes periodically. close records this segment's row count
 * in the shared write-attempt state and then closes the writer.
 */
package io.arenadata.spark.adb.gpfdist.processing.impl

import java.io.OutputStream

import com.univocity.parsers.common.TextWritingException
import com.univocity.parsers.csv.CsvWriter
import io.arenadata.spark.adb.domain.mappers.CsvTypeMapper
import io.arenadata.spark.adb.gpfdist.processing.GpfdistReadProcessingService
import io.arenadata.spark.adb.gpfdist.processing.setting.CsvSettingsFactory
import io.arenadata.spark.adb.gpfdist.server.format.GpCsvFormat
import io.arenadata.spark.adb.spark3.state.WriteAttemptState
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType

/**
 * Gpfdist client for write into GP
 */
class GpfdistSparkReadProcessingService(segmentId: Int,
                                        stream: OutputStream,
                                        csvFormat: GpCsvFormat,
                                        writeAttemptState: WriteAttemptState)
  extends GpfdistReadProcessingService with Logging {

  private val writer = new CsvWriter(stream, "UTF-8", CsvSettingsFactory.of(csvFormat))
  private val schema: StructType = writeAttemptState.schema
  private val rowSize = schema.size
  /**
   * Rows are flushed in batches rather than one by one, e.g. after rows 4096, 8192 and so on; any
   * remainder is written out by close.
   */
  private val flushThreshold = 4096L
  var processedRows = 0L

  // Runs in the constructor, so the header precedes every data row.
  if (csvFormat.withHeader.getOrElse(false)) {
    val headers = schema.map(f => f.name).toArray
    this.writer.writeHeaders(headers: _*)
  }

  override def processRow(row: InternalRow): Unit = {
    try {
      // Columns are read by position, with column y formatted using schema field y's data type.
      val array = new Array[String](rowSize)

      (0 until rowSize).foreach { y =>
        val datatype = this.schema.apply(y).dataType
        array.update(y, CsvTypeMapper.asString(row.get(y, datatype), datatype))
      }

      this.writer.writeRow(array: _*)
      processedRows += 1

      if (processedRows % flushThreshold == 0) {
        this.writer.flush()
        log.debug("Flushed data after processing {} rows.", processedRows)
      }
    } catch {
      case ex: Exception =>
        log.error(s"Failed to process row: ", ex)
        // Closing on failure still records the rows written so far and releases the writer before
        // the exception propagates.
        close()
        throw ex
    }
  }

  override def close(): Unit = {
    try {
      // The count is stored before closing the writer, so it is kept even if writer.close throws.
      writeAttemptState.processedRowsBySegment.put(segmentId, processedRows)
      this.writer.close()
    } catch {
      case ex: TextWritingException =>
        log.error("Stream closed: ", ex)
        throw ex
      case ex: Exception =>
        log.error("Failed to close writer: ", ex)
        throw ex
    }
  }
}
