/*
 * Turns the connector's raw string settings into typed option bundles. Each value is looked up
 * first in the per-call parameter map, then in the session map, and for some keys a fixed default.
 * The three validate methods each build one bundle (generic, read or write) and throw
 * IllegalArgumentException for missing required keys or bad values. Port strings go through
 * validatePortRangeOption, which reports bad input as None rather than throwing. The methods share
 * no state and may be called in any order.
 */
package io.arenadata.spark.adb.domain.entities.options

import io.arenadata.spark.adb.domain.entities.options.impl._

import scala.util.{Failure, Success, Try}
import Options._
import ReadMode._

object OptionUtils {
  // Explicit params take precedence over session params
  private def getAdbOption(sessionParams: Map[String, String], params: Map[String, String], name: String): Option[String] = {
    params.get(name) match {
      case result@Some(_) => result
      case None => sessionParams.get(name)
    }
  }

  /**
   * The default applies only when neither map holds the key, so a session value still overrides
   * it.
   */
  private def getOrElseAdbOption(sessionParams: Map[String, String], params: Map[String, String], name: String, default: String): String = {
    params.getOrElse(name, sessionParams.getOrElse(name, default))
  }

  // Accepts a single port, a comma-separated list of ports or an inclusive hyphen-separated range
  def validatePortRangeOption(portRangeString: String): Option[Either[Int, Array[Int]]] = {
    // Each pattern is anchored and must match the whole string, so the first one that fits picks
    // the case; for example "8080" gives Left(8080), and anything else, such as "80;81", gives
    // None.
    val singlePortRegex = "(^\\d+$)".r
    val commaSeparatedPortRegex = "(^\\d+(?:[ \\t]*,[ \\t]*\\d+)+$)".r
    val hyphenSeparatedPortRegex = "(^[0-9]+-[0-9]+$)".r

    portRangeString match {
      case singlePortRegex(port) =>
        // Digits that overflow Int, such as "99999999999", fail toInt and give None instead of
        // throwing.
        Try(port.toInt).toOption.map(Left(_))
      case commaSeparatedPortRegex(ports) =>
        // Entries that fail toInt are dropped rather than rejected, so "1,2" gives Right(Array(1,
        // 2)), and None comes only when every entry fails.
        val parsedPorts = ports.split(",").map(p => Try(p.trim.toInt)).flatMap(_.toOption)
        if (parsedPorts.isEmpty) None else Some(Right(parsedPorts))
      case hyphenSeparatedPortRegex(ports) =>
        // "1000-1002" expands to Right(Array(1000, 1001, 1002)); if either bound overflows Int it
        // is dropped, the array no longer has two elements, and the result is None.
        ports.split("-").map(p => Try(p.toInt)).flatMap(_.toOption) match {
          case Array(start, finish) =>
            Some(Right(Range.inclusive(start, finish).toArray))
          case _ => None
        }
      case _ => None
    }
  }

  def validateGenericOptions(sessionParams: Map[String, String],
                             caseInsensitiveParams: Map[String, String]): GenericConnectorOptions = {
    // url, dbtable and user are required, and a missing one throws IllegalArgumentException naming
    // the key.
    val adbUrl = getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.url") match {
      case Some(value) => AdbJdbcConnectionString(value)
      case None => throw new IllegalArgumentException("Missing required option spark.adb.url")
    }
    val adbSchema = AdbDbSchemaName(getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.dbschema", "public"))
    val adbTable = getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.dbtable") match {
      case Some(value) => AdbDbTableName(value)
      case None => throw new IllegalArgumentException("Missing required option spark.adb.dbtable")
    }
    val jdbcDriverClass = AdbJdbcDriverName(getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.driver", "org.postgresql.Driver"))
    val adbUser = getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.user") match {
      case Some(value) => AdbUserName(value)
      case None => throw new IllegalArgumentException("Missing required option spark.adb.user")
    }
    val adbPassword = AdbUserPassword(getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.password"))
    // An absent or unparseable port string quietly becomes GpfdistPort(None) instead of failing.
    val gpfdistPort = GpfdistPort(getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.server.port") match {
      case Some(str) => validatePortRangeOption(str)
      case None => None
    })
    // Flags are true only for the exact, case-sensitive string "true", so "TRUE" or "yes" yields
    // false.
    val useWorkerHostnameFlag = GpfdistUseWorkerHostnameFlag(getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.server.usehostname", "false") == "true")
    val gpfdistHostnameEnvVariable = GpfdistHostnameEnvVariable(getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.server.env.name"))
    // Pool settings use toInt directly, so a non-numeric value throws NumberFormatException rather
    // than IllegalArgumentException.
    val hikariMaxPoolSize = JdbcMaximumPoolSize(getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.pool.maxsize", "64").toInt)
    val hikariIdleTimeout = JdbcIdleTimeoutMs(getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.pool.timeoutms", "30000").toInt)
    val hikariMinIdleConns = JdbcMinimumIdle(getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.pool.minidle", "0").toInt)
    val debugMode = DebugMode(getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.debugmode", "false") == "true")
    val gpfdistNetworkInterfaceName = GpfdistHostnameNetworkInterfaceName(getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.server.nic"))

    GenericConnectorOptions(adbUrl, adbSchema, adbTable, jdbcDriverClass, adbUser, adbPassword, gpfdistPort, useWorkerHostnameFlag,
      gpfdistHostnameEnvVariable, hikariMaxPoolSize, hikariIdleTimeout, hikariMinIdleConns, debugMode, gpfdistNetworkInterfaceName)
  }

  def validateReadOptions(sessionParams: Map[String, String],
                          caseInsensitiveParams: Map[String, String]): ReadConnectorOptions = {
    val partitionColumn = getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.partition.column")
    val partitionCount = getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.partition.count")
    val partitionColumnHashFunc = getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.partition.hash")
    val readMode = getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.read.mode")
    // Parsed eagerly before the other read checks, so a non-numeric batch size throws
    // NumberFormatException first.
    val retrieveBatchSize = getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.read.cursor.batch.size", "8192").toInt

    ReadConnectorOptions(
      AdbTablePartitionColumnName(partitionColumn match {
        // A partition column given together with a hash function is rejected, while a hash
        // function alone is passed through.
        case Some(x) => partitionColumnHashFunc match {
          case None => Some(x)
          case Some(_) =>
            throw new IllegalArgumentException("Options spark.adb.partition.column and spark.adb.partition.hash are mutually exclusive")
        }
        case None => None
      }),
      AdbTablePartitionColumnHashFunction(partitionColumnHashFunc),
      AdbPartitionsCount(partitionCount match {
        case Some(value) =>
          // The count must parse and be at least 1: "4" gives Some(4), "0" hits the > 0 message
          // and "four" hits the integer message.
          Try(value.toInt) match {
            case Success(value) if value >= 1 => Some(value)
            case Success(_) =>
              throw new IllegalArgumentException("Option spark.adb.partition.count should be > 0")
            case Failure(_) =>
              throw new IllegalArgumentException("Option spark.adb.partition.count value should be integer")
          }
        case None => None
      }),
      AdbReadMode(
        readMode match {
          case Some(option) =>
            // Only the input is uppercased, so "gpfdist" becomes GPFDIST and is compared with each
            // ReadMode value's toString; when the option is unset the mode falls back to GPFDIST.
            val normalizedOption = option.toUpperCase
            values.find(_.toString == normalizedOption).getOrElse {
              throw new IllegalArgumentException(
                s"Invalid spark.adb.read.mode option value. Permissible values: ${values.mkString(", ")}")
            }
          case None => GPFDIST
        }
      ),
      AdbParallelCursorRetrieveBatchSize(retrieveBatchSize)
    )
  }

  def validateWriteOptions(sessionParams: Map[String, String],
                           caseInsensitiveParams: Map[String, String]): WriteConnectorOptions = {
    // Truncate follows the exact "true" rule, while the WITH clause and DISTRIBUTED BY text are
    // optional and passed on unchecked.
    WriteConnectorOptions(
      AdbTruncateTargetTableFlag(getOrElseAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.table.truncate", "false") == "true"),
      AdbCreateTargetTableWithClause(getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.create.table.with")),
      AdbCreateTargetTableDistributedBy(getAdbOption(sessionParams, caseInsensitiveParams, "spark.adb.create.table.distributedby"))
    )
  }
}
