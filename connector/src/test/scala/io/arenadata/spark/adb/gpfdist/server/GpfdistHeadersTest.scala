/*
 * Checks how the gpfdist request headers that segments send are read, and how the compact CSV
 * option string is parsed and printed. The headers are built by hand, so no server runs.
 */
package io.arenadata.spark.adb.gpfdist.server

import com.twitter.finagle.http.HeaderMap
import io.arenadata.spark.adb.domain.entities.gpfdist.{EolType, GpfdistWritableRequestHeader}
import io.arenadata.spark.adb.domain.mappers.GpfdistHeadersMapper
import io.arenadata.spark.adb.gpfdist.server.format.GpCsvFormat
import io.arenadata.spark.adb.gpfdist.server.header.GpfdistReadableRequestHeader
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * How segments' gpfdist headers and CSV options are read.
 */
class GpfdistHeadersTest {
  @Test
  def csvFormatParsesAndPrintsItsTokens(): Unit = {
    // Each token is a letter followed by digits and fills the field in the order the expected
    // value lists them, and toString prints the same string back.
    val format = GpCsvFormat("m1d44x92q34n3h1f0")
    assertEquals(GpCsvFormat(isCsv = true, Some(44), Some(34), Some(92), Some(false), Some(true), Some(EolType.EOL_CRLF)), format)
    assertEquals("m1d44x92q34n3h1f0", format.toString)
    // Tokens that are absent leave their fields None.
    assertEquals(GpCsvFormat(isCsv = false, None, Some(39), None, None), GpCsvFormat("m0q39"))
    // An m token value with no match surfaces as a MatchError.
    assertThrows(classOf[MatchError], () => GpCsvFormat("m2"))
  }

  @Test
  def readableHeaderNeedsItsIdsAndToleratesBadOptionalValues(): Unit = {
    // An unreadable segment id gives None rather than an error, and CSV option tokens separated by
    // spaces still parse.
    val headers = HeaderMap("X-GP-XID" -> "7", "X-GP-CID" -> "1", "X-GP-SN" -> "2", "X-GP-PROTO" -> "0",
      "X-GP-SEGMENT-ID" -> "x", "X-GP-SEGMENT-COUNT" -> "2", "X-GP-CSVOPT" -> "m1 x92 q34")
    val header = GpfdistReadableRequestHeader(headers)
    assertEquals(("7", None, Some(2)), (header.transactionId, header.segmentId, header.segmentsCount))
    assertEquals(Some(GpCsvFormat(isCsv = true, None, Some(34), Some(92), None)), header.gpcsvFormat)
    // HeaderMap is mutable, so after removing the session number, building the header again fails
    // on the missing required value.
    headers.remove("X-GP-SN")
    assertThrows(classOf[NoSuchElementException], () => GpfdistReadableRequestHeader(headers))
  }

  @Test
  def writableHeaderReadsSequenceAndEnd(): Unit = {
    // The mapper turns raw header names, including the lower-case xid, into the keys the writable
    // header reads, and extra headers do not disturb it.
    val header = GpfdistWritableRequestHeader(GpfdistHeadersMapper.mapHeaders(HeaderMap("x-gp-xid" -> "7", "X-GP-CID" -> "1",
      "X-GP-SN" -> "2", "X-GP-PROTO" -> "0", "X-GP-SEQ" -> "3", "X-GP-DONE" -> "1", "Expect" -> "100-continue", "Other" -> "x")))
    assertEquals((3, Some(true), Some(true)), (header.gpSequence, header.isLastChunk, header.isDataChunk))
    // Passing this key map straight to the constructor ends in NumberFormatException.
    assertThrows(classOf[NumberFormatException], () =>
      GpfdistWritableRequestHeader(Map("transactionId" -> "1", "commandId" -> "1", "sessionId" -> "1", "gpProtocol" -> "40000", "gpSequence" -> "1")))
  }
}
