/*
 * Converts a Greenplum CSV format descriptor between a string and its fields. toString joins
 * tokens in the fixed order m, x, q, n, h and skips any None field, while apply parses that form
 * with one regex. For example, m1x92q34n1h1 parses to csv true, escape 92, quote 34, EOL_LF and
 * header true, and it prints back unchanged.
 */
package io.arenadata.spark.adb.domain.entities.gpfdist

case class GpCsvFormat(isCsv: Boolean,
                       escapeByteNumber: Option[Byte],
                       quoteByteNUmber: Option[Byte],
                       eolType: Option[EolType.EolTypeVal],
                       withHeader: Option[Boolean]) {

  /**
   * Builds the Greenplum csv format string, e.g. "m1x92q34n1h1"
   *
   * @return string in gp format
   **/
  override def toString: String = {
    val csvStr = if (isCsv) "m1" else "m0"
    val escapeStr = escapeByteNumber match {
      case Some(byte) => "x" + byte.toString
      case None => ""
    }
    val quoteStr = quoteByteNUmber match {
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

    csvStr + escapeStr + quoteStr + eolStr + headerStr
  }
}

object GpCsvFormat {
  /**
   * The regex must match the whole string. The byte groups admit only 0 to 127, so toByte cannot
   * overflow, and the n and h groups match empty instead of being absent.
   */
  private val formatRegex = """m([0-1]{1})x?(0?[0-9]?[0-9]|1[01][0-9]|12[0-7])?q?(0?[0-9]?[0-9]|1[01][0-9]|12[0-7])?n?([0-3]?)h?([0-1]?)""".r

  /**
   * Parses a Greenplum csv format string
   *
   * @return case class in scala style
   **/
  def apply(value: String): GpCsvFormat = {
    // A string that the regex does not match throws MatchError here, and byte groups that did not
    // match come back as null.
    val formatRegex(isCsv, escapeByteNumber, quoteByteNUmber, eolType, withHeader) = value

    val csv = isCsv match {
      case "0" => false
      case "1" => true
    }
    // Option turns that null into None, so m1q34 gives no escape and a quote of 34.
    val escape = Option(escapeByteNumber: String).map(value => value.toByte)
    val quote = Option(quoteByteNUmber: String).map(value => value.toByte)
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

    new GpCsvFormat(
      isCsv = csv,
      escapeByteNumber = escape,
      quoteByteNUmber = quote,
      eolType = eol,
      withHeader = header
    )
  }
}
