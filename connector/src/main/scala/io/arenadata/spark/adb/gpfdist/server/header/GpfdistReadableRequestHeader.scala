/*
 * Turns a map of string header values into a typed header record for a gpfdist readable request,
 * then prints it for logs. The companion apply is the only parsing step. It reads four required
 * keys strictly and every other key leniently. The case class stores the result unchanged, and its
 * toString lists every field in declaration order.
 */
package io.arenadata.spark.adb.gpfdist.server.header

import com.twitter.finagle.http.HeaderMap
import io.arenadata.spark.adb.domain.mappers.GpfdistHeadersMapper
import io.arenadata.spark.adb.gpfdist.server.format.GpCsvFormat

import scala.util.Try

/**
 * Each Option field is None either when its key is missing or when its value fails to parse. A
 * None alone does not show which of the two happened.
 */
final case class GpfdistReadableRequestHeader(transactionId: String,
                                              commandId: String,
                                              sessionId: String,
                                              segmentId: Option[Int],
                                              segmentsCount: Option[Int],
                                              lineDelimiterLength: Option[Int],
                                              gpProtocol: Short,
                                              gpMasterHost: Option[String],
                                              gpMasterPort: Option[Int],
                                              gpcsvFormat: Option[GpCsvFormat],
                                              gpSegmentConfigPath: Option[String],
                                              gpSegmentDataDirectory: Option[String],
                                              gpDatabase: Option[String],
                                              gpUser: Option[String],
                                              gpSegmentPort: Option[Int],
                                              gpSessionId: Option[Int]) {
  /**
   * Option fields print in their wrapped form, so a parsed segment id appears as segmentId:Some(3)
   * and a missing one as segmentId:None.
   */
  override def toString: String = s"GpfdistReadableRequestHeader(" +
    s"transactionId:$transactionId," +
    s"commandId:$commandId," +
    s"sessionId:$sessionId," +
    s"segmentId:$segmentId," +
    s"segmentsCount:$segmentsCount," +
    s"lineDelimiterLength:$lineDelimiterLength," +
    s"gpProtocol:$gpProtocol," +
    s"gpMasterHost:$gpMasterHost," +
    s"gpMasterPort:$gpMasterPort," +
    s"gpcsvFormat:$gpcsvFormat," +
    s"gpSegmentConfigPath:$gpSegmentConfigPath," +
    s"gpSegmentDataDirectory:$gpSegmentDataDirectory," +
    s"gpDatabase:$gpDatabase," +
    s"gpUser:$gpUser," +
    s"gpSegmentPort:$gpSegmentPort," +
    s"gpSessionId:$gpSessionId)"
}
object GpfdistReadableRequestHeader {
  /**
   * Reads the gpfdist headers of a request, renamed by GpfdistHeadersMapper.
   */
  def apply(headers: HeaderMap): GpfdistReadableRequestHeader = apply(GpfdistHeadersMapper.mapHeaders(headers))

  /**
   * transactionId, commandId, sessionId and gpProtocol must be present. A missing one throws
   * NoSuchElementException. A gpProtocol that is not a number in Short range throws
   * NumberFormatException.
   */
  def apply(values: Map[String, String]): GpfdistReadableRequestHeader =
    new GpfdistReadableRequestHeader(
      transactionId = values("transactionId"),
      commandId = values("commandId"),
      sessionId = values("sessionId"),
      segmentId = values.get("segmentId") match {
        // A value of "3" gives Some(3). A value of "x" or "3000000000", which overflows Int, gives
        // None instead of an exception.
        case Some(value) => Try(value.toInt).toOption
        case None => None
      },
      segmentsCount = values.get("segmentsCount") match {
        case Some(value) => Try(value.toInt).toOption
        case None => None
      },
      lineDelimiterLength = values.get("lineDelimiterLength") match {
        case Some(value) => Try(value.toInt).toOption
        case None => None
      },
      gpProtocol = values("gpProtocol").toShort,
      gpMasterHost = values.get("gpMasterHost"),
      gpMasterPort = values.get("gpMasterPort") match {
        case Some(value) => Try(value.toInt).toOption
        case None => None
      },
      gpcsvFormat = values.get("gpcsvFormat") match {
        // whitespace is stripped before the format string is parsed
        case Some(value) => Try(GpCsvFormat(value.filterNot(_.isWhitespace))).toOption
        case None => None
      },
      gpSegmentConfigPath = values.get("gpSegmentConfigPath"),
      gpSegmentDataDirectory = values.get("gpSegmentDataDirectory"),
      gpDatabase = values.get("gpDatabase"),
      gpUser = values.get("gpUser"),
      gpSegmentPort = values.get("gpSegmentPort") match {
        case Some(value) => Try(value.toInt).toOption
        case None => None
      },
      gpSessionId = values.get("gpSessionId") match {
        // A value that is not an Int also becomes None here.
        case Some(value) => Try(value.toInt).toOption
        case None => None
      },
    )
}
