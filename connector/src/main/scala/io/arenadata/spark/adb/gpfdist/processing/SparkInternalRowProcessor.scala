/*
 * Turns each parsed CSV record into a Spark SpecificInternalRow typed by the read attempt's
 * schema. It appends that row to the attempt's shared read buffer and increments the attempt's
 * processed-row counter. The attempt state is looked up once by its ReadAttempt key, and
 * processStarted re-reads the schema so parsing uses the attempt's current schema.
 */
package io.arenadata.spark.adb.gpfdist.processing

import com.univocity.parsers.common.ParsingContext
import com.univocity.parsers.common.processor.RowProcessor
import io.arenadata.spark.adb.domain.converters.CsvToSpecificInternalRowConverter
import io.arenadata.spark.adb.spark3.state.{ReadAttempt, ReaderState}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.SpecificInternalRow
import org.apache.spark.sql.types.StructType

class SparkInternalRowProcessor(readAttempt: ReadAttempt) extends RowProcessor with Logging {
  private val readAttemptState = ReaderState.attempts.get(readAttempt)
  private var schema: StructType = readAttemptState.schema

  override def processStarted(context: ParsingContext): Unit = {
    schema = readAttemptState.schema
    log.debug(s"StructTypeBasedRowProcessor with schema: $schema is initialized")
  }

  override def rowProcessed(row: Array[String], context: ParsingContext): Unit = {
    val sparkRow = new SpecificInternalRow(schema)
    // Walks the record's columns, with column v going to schema field v, so a record must not have
    // more columns than the schema has fields; fields past a shorter record stay unset.
    row.indices.foreach { v =>
      CsvToSpecificInternalRowConverter.appendValue(sparkRow, schema.fields(v), v, row(v))
    }

    // Buffer and counter live in the shared attempt state, which is how converted rows leave this
    // processor.
    readAttemptState.readBuffer.add(sparkRow)
    readAttemptState.processedRows.incrementAndGet()
  }

  override def processEnded(context: ParsingContext): Unit = {
    log.debug(s"StructTypeBasedRowProcessor is shutdown")
  }
}
