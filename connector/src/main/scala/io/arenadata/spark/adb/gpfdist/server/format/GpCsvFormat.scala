/*
 * Converts a Greenplum CSV format descriptor between a string and its fields. toString joins
 * tokens in the fixed order m, d, x, q, n, h, f and skips any None field, while apply parses that
 * form with one regex. For example, m1d44x92q34n1h1 parses to csv true, delimiter 44, escape 92,
 * quote 34, EOL_LF and header true, and it prints back unchanged.
 */
package io.arenadata.spark.adb.gpfdist.server.format

import io.arenadata.spark.adb.domain.entities.gpfdist.EolType

case class GpCsvFormat(isCsv: Boolean,
                       delimiter: Option[Byte],
                       quote: Option[Byte],
                       escape: Option[Byte],
                       isForceQuote: Option[Boolean],
                       withHeader: Option[Boolean] = None,
                       eolType: Option[EolType.EolTypeVal] = None) {

  /**
   * Builds the Greenplum csv format string, e.g. "m1d44x92q34n1h1"
   *
   * @return string in gp format
   **/
  override def toString: String = {
    val csvStr = if (isCsv) "m1" else "m0"
    val delimiterStr = delimiter match {
      case Some(byte) => "d" + byte.toString
      case None => ""
    }
    val escapeStr = escape match {
      case Some(byte) => "x" + byte.toString
      case None => ""
    }
    val quoteStr = quote match {
      case Some(byte) => "q" + byte.toString
      case None => ""
    }
    val eolStr = eolType match {
      case Some(eol: EolType.EolTypeVal) => "n" + eol.gpType.toString
      case None => ""
    }
    val headerStr = withHeader match {
      case Some(true) => "h1"
      case Some(false) => "h0"
      case None => ""
    }
    val forceQuoteStr = isForceQuote match {
      case Some(true) => "f1"
      case Some(false) => "f0"
      case None => ""
    }

    csvStr + delimiterStr + escapeStr + quoteStr + eolStr + headerStr + forceQuoteStr
  }
}

object GpCsvFormat {
  /**
   * The regex must match the whole string. The byte groups admit only 0 to 127, so toByte cannot
   * overflow, and the n, h and f groups match empty instead of being absent.
   */
  private val formatRegex = """m([0-1]{1})(?:d(0?[0-9]?[0-9]|1[01][0-9]|12[0-7]))?x?(0?[0-9]?[0-9]|1[01][0-9]|12[0-7])?q?(0?[0-9]?[0-9]|1[01][0-9]|12[0-7])?n?([0-3]?)h?([0-1]?)f?([0-1]?)""".r

  /**
   * Parses a Greenplum csv format string
   *
   * @return case class in scala style
   **/
  def apply(value: String): GpCsvFormat = {
    // A string that the regex does not match throws MatchError here, and byte groups that did not
    // match come back as null.
    val formatRegex(isCsv, delimiterByteNumber, escapeByteNumber, quoteByteNumber, eolType, withHeader, forceQuote) = value

    val csv = isCsv match {
      case "0" => false
      case "1" => true
    }
    // Option turns that null into None, so m1q34 gives no escape and a quote of 34.
    val delimiter = Option(delimiterByteNumber: String).map(value => value.toByte)
    val escape = Option(escapeByteNumber: String).map(value => value.toByte)
    val quote = Option(quoteByteNumber: String).map(value => value.toByte)
    val eol = eolType match {
      case "0" => Some(EolType.EOL_UNKNOWN)
      case "1" => Some(EolType.EOL_LF)
      case "2" => Some(EolType.EOL_CR)
      case "3" => Some(EolType.EOL_CRLF)
      case _ => None
    }
    val header = withHeader match {
      case "0" => Some(false)
      case "1" => Some(true)
      case _ => None
    }
    val isForceQuote = forceQuote match {
      case "0" => Some(false)
      case "1" => Some(true)
      case _ => None
    }

    new GpCsvFormat(
      isCsv = csv,
      delimiter = delimiter,
      quote = quote,
      escape = escape,
      isForceQuote = isForceQuote,
      withHeader = header,
      eolType = eol
    )
  }
}
