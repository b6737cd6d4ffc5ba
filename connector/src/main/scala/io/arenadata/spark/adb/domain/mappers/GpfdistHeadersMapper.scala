/*
 * Translates incoming gpfdist HTTP header names into the field names used internally, keeping each
 * header's value. The partial function holds the lookup table, and mapHeaders filters and renames
 * a HeaderMap with it.
 */
package io.arenadata.spark.adb.domain.mappers

import com.twitter.finagle.http.HeaderMap

/**
  * Gpfdist headers mapper
  */
object GpfdistHeadersMapper {

  /**
    * Map greenplum gpfdist headers to internal dto names
    */
  val mapper: PartialFunction[String, String] = {
    // Keys must be written in lowercase, because mapHeaders lowercases names before matching.
    case "x-gp-proto" => "gpProtocol"
    case "x-gp-cid" => "commandId"
    case "x-gp-sn" => "sessionId"
    case "x-gp-segment-id" => "segmentId"
    case "x-gp-segment-count" => "segmentsCount"
    case "x-gp-xid" => "transactionId"
    case "x-gp-csvopt" => "gpcsvFormat"
    case "x-gp-database" => "gpDatabase"
    case "x-gp-session-id" => "gpSessionId"
    case "x-gp-user" => "gpUser"
    case "x-gp-line-delim-length" => "lineDelimiterLength"
    case "x-gp-master_port" => "gpMasterPort"
    case "x-gp-master_host" => "gpMasterHost"
    // Matching is exact, so underscore and hyphen spellings must appear exactly as the header
    // arrives.
    case "x-gp_seg_datadir" => "gpSegmentDataDirectory"
    case "x-gp-seg-port" => "gpSegmentPort"
    case "x-gp_seg_pg_conf" => "gpSegmentConfigPath"
    case "x-gp-seq" => "gpSequence"
    case "x-gpfdist-version" => "gpProtocolVersion"
    case "x-gp-done" => "isLastChunk"
    // Both the gpfdist names and plain HTTP headers such as expect can be renamed here.
    case "expect" => "isDataChunk"
  }

  /**
    * Transform [[HeaderMap]] headers based on [[mapper]]'s rules
    */
  def mapHeaders(headers: HeaderMap): Map[String, String] = {
    // Headers not in the table are dropped. If two headers map to the same key, toMap keeps the
    // last one seen.
    headers.withFilter(header => mapper.isDefinedAt(header._1.toLowerCase))
      .map(header => (mapper.apply(header._1.toLowerCase), header._2))
      .toMap
  }
}
