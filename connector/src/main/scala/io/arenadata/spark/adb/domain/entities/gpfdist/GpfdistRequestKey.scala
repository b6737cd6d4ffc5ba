/*
 * Bundles transaction, command and session ids with an optional segment number.
 */
package io.arenadata.spark.adb.domain.entities.gpfdist

/**
 * Case-class equality compares all four fields, including segmentId.
 */
final case class GpfdistRequestKey(transactionId: String,
                                   commandId: String,
                                   sessionId: String,
                                   segmentId: Option[Int]
                                  )
