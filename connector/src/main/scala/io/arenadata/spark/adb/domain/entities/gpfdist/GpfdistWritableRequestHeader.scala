/*
 * Turns a map of named string values into a typed gpfdist write-request header, where the case
 * class holds the parsed fields and the companion `apply` does all the parsing. Five keys are
 * mandatory and fail loudly if absent or malformed, while the rest become `Option` values that
 * quietly fall back to `None`. Callers build the map first and pass it to `apply`.
 */
package io.arenadata.spark.adb.domain.entities.gpfdist

import scala.util.Try

final case class GpfdistWritableRequestHeader(transactionId: String,
                                              commandId: String,
                                              sessionId: String,
                                              segmentId: Option[Int],
                                              segmentsCount: Option[Int],
                                              lineDelimiterLength: Option[Int],
                                              gpProtocol: Short,
                                              gpProtocolVersion: Option[String],
                                              gpSequence: Int,
                                              isLastChunk: Option[Boolean],
                                              gpDatabase: Option[String],
                                              isDataChunk: Option[Boolean]) {
  /**
   * Optional fields print as `Some(x)` or `None`, so an absent value and a present one stay
   * distinguishable in logs.
   */
  override def toString(): String = s"GpfdistWritableRequestHeader(" +
    s"transactionId:$transactionId," +
    s"commandId:$commandId," +
    s"sessionId:$sessionId," +
    s"segmentId:${segmentId.toString}," +
    s"segmentsCount:${segmentsCount.toString}," +
    s"lineDelimiterLength:${lineDelimiterLength.toString}," +
    s"gpProtocol:$gpProtocol," +
    s"gpProtocolVersion:${gpProtocolVersion.toString}," +
    s"gpSequence:$gpSequence," +
    s"isLastChunk:${isLastChunk.toString}," +
    s"gpDatabase:${gpDatabase.toString}," +
    s"isDataChunk:${isDataChunk.toString})"
}

object GpfdistWritableRequestHeader {
  /**
   * A missing mandatory key throws `NoSuchElementException`, and a non-numeric `gpProtocol` or
   * `gpSequence` throws `NumberFormatException`.
   */
  def apply(values: Map[String, String]): GpfdistWritableRequestHeader = {
    val transactionId = values("transactionId")
    val commandId = values("commandId")
    val sessionId = values("sessionId")
    // Unparsable numbers are swallowed: "abc" gives `None`, the same as an absent key.
    val segmentId = values.get("segmentId")
      .flatMap(value => Try(value.toInt).toOption)
    val segmentsCount = values.get("segmentsCount")
      .flatMap(value => Try(value.toInt).toOption)
    val lineDelimiterLength = values.get("lineDelimiterLength")
      .flatMap(value => Try(value.toInt).toOption)
    // `toShort` also throws when the number is out of Short range, for example "40000".
    val gpProtocol = values("gpProtocol").toShort
    val gpProtocolVersion = values.get("gpProtocolVersion")
    val gpSequence = values("gpSequence").toInt
    // "1" and "0" are checked first; any other text goes through `toBoolean`, which ignores case,
    // so "TRUE" gives `Some(true)` and "yes" gives `None`.
    val isLastChunk: Option[Boolean] = values.get("isLastChunk").flatMap {
      case "1" => Some(true)
      case "0" => Some(false)
      case x => Try(x.toBoolean).toOption
    }
    val gpDatabase = values.get("gpDatabase")
    // Only the exact value "100-continue" yields `Some(true)`; this field is never `Some(false)`.
    val isDataChunk: Option[Boolean] = values.get("isDataChunk").flatMap {
      case "100-continue" => Some(true)
      case _ => None
    }

    GpfdistWritableRequestHeader(
      transactionId,
      commandId,
      sessionId,
      segmentId,
      segmentsCount,
      lineDelimiterLength,
      gpProtocol,
      gpProtocolVersion,
      gpSequence,
      isLastChunk,
      gpDatabase,
      isDataChunk
    )
  }
}
