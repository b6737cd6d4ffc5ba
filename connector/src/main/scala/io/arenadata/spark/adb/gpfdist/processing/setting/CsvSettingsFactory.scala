/*
 * Builds the univocity settings for gpfdist CSV: writer settings from the format a segment asks
 * for, and parser settings for the rows segments push, which the external table declares with
 * delimiter '|', quote '"', escape '\' and NULL as empty unquoted text.
 */
package io.arenadata.spark.adb.gpfdist.processing.setting

import com.univocity.parsers.common.processor.{NoopRowProcessor, RowProcessor}
import com.univocity.parsers.csv.{CsvParserSettings, CsvWriterSettings, UnescapedQuoteHandling}
import io.arenadata.spark.adb.domain.entities.gpfdist.EolType
import io.arenadata.spark.adb.gpfdist.server.format.GpCsvFormat

object CsvSettingsFactory {
  def of(format: GpCsvFormat): CsvWriterSettings = {
    val settings = new CsvWriterSettings()
    settings.setNullValue("null")
    settings.setEmptyValue("")
    settings.getFormat.setDelimiter(format.delimiter.map(_.toChar).getOrElse(','))
    settings.getFormat.setQuote(format.quote.map(_.toChar).getOrElse('"'))
    settings.getFormat.setQuoteEscape(format.escape.map(_.toChar).getOrElse('\\'))
    settings.getFormat.setLineSeparator(format.eolType.map(_.value).getOrElse(EolType.EOL_CRLF.value))
    settings.setQuoteAllFields(format.isForceQuote.getOrElse(false))
    // a line break inside a value is sent as it is, not turned into the row separator
    settings.setNormalizeLineEndingsWithinQuotes(false)
    // a value holding a quote is quoted, and escapes inside quotes are escaped, as the database reads them
    settings.setQuoteEscapingEnabled(true)
    settings.getFormat.setCharToEscapeQuoteEscaping(format.escape.map(_.toChar).getOrElse('\\'))
    settings.setIgnoreLeadingWhitespaces(false)
    settings.setIgnoreTrailingWhitespaces(false)
    settings
  }

  def of(processor: RowProcessor = NoopRowProcessor.instance): CsvParserSettings = {
    val settings = new CsvParserSettings()
    settings.setNullValue(null)
    settings.setEmptyValue("")
    settings.setIgnoreLeadingWhitespaces(false)
    settings.setIgnoreTrailingWhitespaces(false)
    settings.setReadInputOnSeparateThread(false)
    settings.setInputBufferSize(128)
    settings.setMaxCharsPerColumn(-1)
    settings.setUnescapedQuoteHandling(UnescapedQuoteHandling.STOP_AT_DELIMITER)
    settings.setLineSeparatorDetectionEnabled(false)
    settings.getFormat.setLineSeparator("\n")
    settings.getFormat.setDelimiter('|')
    settings.getFormat.setQuote('"')
    settings.getFormat.setQuoteEscape('\\')
    settings.setColumnReorderingEnabled(false)
    settings.setHeaderExtractionEnabled(false)
    settings.setProcessor(processor)
    settings
  }
}
