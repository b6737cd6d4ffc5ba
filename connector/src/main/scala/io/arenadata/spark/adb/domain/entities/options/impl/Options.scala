/*
 * Typed wrappers for connector settings, each case class holding one parsed value and marked as
 * applying to any connection, to reads only or to writes only. A parser turns a textual port
 * setting into the value that GpfdistPort holds.
 */
package io.arenadata.spark.adb.domain.entities.options.impl

import io.arenadata.spark.adb.domain.entities.options.{ConnectorOption, ReadConnectorOption, WriteConnectorOption}
import org.apache.spark.memory.MemoryMode

import scala.util.Try

object Options {
  final case class AdbJdbcConnectionString(value: String) extends ConnectorOption[String]

  final case class AdbDbSchemaName(value: String) extends ConnectorOption[String]

  final case class AdbDbTableName(value: String) extends ConnectorOption[String]

  final case class AdbJdbcDriverName(value: String) extends ConnectorOption[String]

  final case class AdbUserName(value: String) extends ConnectorOption[String]

  /**
   * Each character is replaced with '*', so printing the option shows only the password's length;
   * None prints as "AdbUserPassword()".
   */
  final case class AdbUserPassword(value: Option[String]) extends ConnectorOption[Option[String]] {
    private val maskedValue: String = {
      val masked = value
        .map(v => v.map(_ => '*'))
        .getOrElse("")

      s"AdbUserPassword($masked)"
    }

    override def toString: String = maskedValue
  }

  final case class AdbTablePartitionColumnName(value: Option[String]) extends ReadConnectorOption[Option[String]]

  final case class AdbTablePartitionColumnHashFunction(value: Option[String]) extends ReadConnectorOption[Option[String]]

  final case class AdbPartitionsCount(value: Option[Int]) extends ReadConnectorOption[Option[Int]]

  final case class BatchEnable(value: Boolean) extends ReadConnectorOption[Boolean]

  final case class BatchMemoryMode(value: Option[MemoryMode]) extends ReadConnectorOption[Option[MemoryMode]]

  final case class AdbReadMode(value: ReadMode.ReadMode) extends ReadConnectorOption[ReadMode.ReadMode]

  final case class AdbParallelCursorRetrieveBatchSize(value: Int) extends ReadConnectorOption[Int]

  final case class AdbTruncateTargetTableFlag(value: Boolean) extends WriteConnectorOption[Boolean]

  final case class AdbCreateTargetTableWithClause(value: Option[String]) extends WriteConnectorOption[Option[String]]

  final case class AdbCreateTargetTableDistributedBy(value: Option[String]) extends WriteConnectorOption[Option[String]]

  final case class SparkIteratorUseFlag(value: Boolean) extends WriteConnectorOption[Boolean]

  /**
   * Left holds one port; Right holds an explicit list or an expanded range, as built by
   * validatePortRangeOption.
   */
  final case class GpfdistPort(value: Option[Either[Int, Array[Int]]]) extends ConnectorOption[Option[Either[Int, Array[Int]]]]

  final case class GpfdistUseWorkerHostnameFlag(value: Boolean) extends ConnectorOption[Boolean]

  final case class GpfdistHostnameEnvVariable(value: Option[String]) extends ConnectorOption[Option[String]]

  final case class GpfdistHostnameNetworkInterfaceName(value: Option[String]) extends ConnectorOption[Option[String]]

  final case class JdbcMaximumPoolSize(value: Int) extends ConnectorOption[Int]

  final case class JdbcIdleTimeoutMs(value: Long) extends ConnectorOption[Long]

  final case class JdbcMinimumIdle(value: Int) extends ConnectorOption[Int]

  final case class DebugMode(value: Boolean) extends ConnectorOption[Boolean]

  // Accepts a single port, a comma-separated list of ports or an inclusive "start-finish" range
  def validatePortRangeOption(portRangeString: String): Option[Either[Int, Array[Int]]] = {
    // All three patterns are anchored to the whole string; the comma form needs at least two
    // numbers and allows spaces or tabs around commas, while the hyphen form allows no spaces.
    val singlePortRegex = "(^\\d+$)".r
    val commaSeparatedPortRegex = "(^\\d+(?:[ \\t]*,[ \\t]*\\d+)+$)".r
    val hyphenSeparatedPortRegex = "(^[0-9]+-[0-9]+$)".r

    portRangeString match {
      // A digit run too large for Int makes toInt fail, so the result is None rather than an
      // exception.
      case singlePortRegex(port) => Try(port.toInt)
        .toOption
        .map(Left(_))
      case commaSeparatedPortRegex(ports) =>
        // Entries that overflow Int are dropped and the rest kept, e.g. "80, 81" gives
        // Right(Array(80, 81)).
        val splitValues = ports.split(",")
          .map(s => Try(s.trim.toInt))
          .flatMap(_.toOption)

        splitValues match {
          case array if array.isEmpty => None
          case array => Some(Right(array))
        }
      case hyphenSeparatedPortRegex(ports) =>
        val splitValues = ports.split("-")
          .map(s => Try(s.toInt))
          .flatMap(_.toOption)

        splitValues match {
          // The range is inclusive, so "8000-8002" gives Array(8000, 8001, 8002); a start above
          // the finish gives an empty array, and an overflowing bound leaves one value and falls
          // to None.
          case Array(start, finish) => Some(Right((start to finish).toArray))
          case _ => None
        }
      // Any other shape, such as a range written with spaces, yields None.
      case _ => None
    }
  }
}
