/*
 * Enumerates line-ending kinds, each pairing a byte code with its separator text and a name that
 * toString returns.
 */
package io.arenadata.spark.adb.domain.entities.gpfdist

object EolType {
  sealed abstract class EolTypeVal(val gpType: Byte,
                                   val value: String,
                                   val name: String) {
    override def toString: String = name
  }

  case object EOL_UNKNOWN extends EolTypeVal(0, "", "EOL_UNKNOWN")

  case object EOL_LF extends EolTypeVal(1, '\n'.toString, "EOL_LF")

  case object EOL_CR extends EolTypeVal(2, '\r'.toString, "EOL_CR")

  /**
   * The value concatenates CR then LF, giving "\r\n".
   */
  case object EOL_CRLF extends EolTypeVal(3, EOL_CR.value + EOL_LF.value, "EOL_CRLF")

}
