/*
 * Registers the Spark 3 table provider under the short name adb and turns user options into the
 * settings object an AdbSparkTable is built from. Option keys are lower-cased and looked up first
 * in the given options, then in the Spark configuration, then in a default where there is one.
 * getTable checks every option group on each call, and inferSchema goes through the same path.
 * Missing or malformed values fail fast with an exception, before any table exists.
 */
package io.arenadata.spark.adb.spark3

import io.arenadata.spark.adb.domain.entities.options.impl._
import io.arenadata.spark.adb.domain.entities.options.impl.Options._
import io.arenadata.spark.adb.spark3.table.AdbSparkTable
import org.apache.spark.internal.Logging
import org.apache.spark.memory.MemoryMode
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.catalog.{Table, TableProvider}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import java.util
import scala.util.{Failure, Success, Try}

class AdbDataSource extends TableProvider with DataSourceRegister with Logging {
  /**
   * The session and the configuration snapshot below are taken once, when the provider is
   * constructed, so configuration set later is not seen by this instance.
   */
  private val ss = SparkSession.builder().getOrCreate()
  // Spark configuration with lower-cased keys, used as fallback for options
  private val conf = ss.sparkContext.getConf.getAll
    .map(elem => (elem._1.toLowerCase, elem._2))
    .toMap

  override def inferSchema(options: CaseInsensitiveStringMap): StructType = {
    // The null schema is wrapped to None in getTable, so the table returned here carries no
    // user-given schema.
    getTable(null, Array.empty, options.asCaseSensitiveMap()).schema()
  }

  override def getTable(schema: StructType, partitioning: Array[Transform], properties: util.Map[String, String]): Table = {
    import scala.jdk.CollectionConverters._

    val parameters = properties.asScala.toMap
    // Lower-casing makes a key such as Spark.ADB.URL match spark.adb.url, the same form the
    // configuration snapshot uses.
    val caseInsensitiveParams = parameters.map { case (k, v) => (k.toLowerCase, v) }

    // Read and write options are checked even when only one direction is used, so a bad
    // spark.adb.partition.count also fails a write.
    val genericOptions = validateGenericOptions(caseInsensitiveParams)
    val readOptions = validateReadOptions(caseInsensitiveParams)
    val writeOptions = validateWriteOptions(caseInsensitiveParams)

    new AdbSparkTable(
      Option(schema),
      genericOptions,
      readOptions,
      writeOptions
    )
  }

  /**
   * Returning true lets Spark pass a user-specified schema into getTable instead of always calling
   * inferSchema.
   */
  override def supportsExternalMetadata(): Boolean = true

  override def shortName(): String = "adb"

  /**
   * Explicit options win over Spark configuration: if spark.adb.user is set in both, the option
   * value is used, and if it is set in neither the result is None.
   */
  private def getAdbOption(params: Map[String, String], name: String): Option[String] = {
    params.get(name) match {
      case Some(x) => Some(x)
      case None => conf.get(name)
    }
  }

  /**
   * With spark.adb.dbschema absent from both sources, the default public is returned.
   */
  private def getOrElseAdbOption(params: Map[String, String], name: String, default: String): String = {
    params.getOrElse(name, conf.getOrElse(name, default))
  }

  /**
   * url, dbtable and user are required and throw when absent; every other field is optional or has
   * a default.
   */
  private def validateGenericOptions(caseInsensitiveParams: Map[String, String]): GenericConnectorOptions = {
    GenericConnectorOptions(
      adbJdbcConnectionString = getAdbOption(caseInsensitiveParams, "spark.adb.url") match {
        case Some(value) => AdbJdbcConnectionString(value)
        case _ => throw new IllegalArgumentException("Missing required option spark.adb.url")
      },

      adbDbSchemaName = AdbDbSchemaName(getOrElseAdbOption(caseInsensitiveParams, "spark.adb.dbschema", "public")),

      adbDbTableName = getAdbOption(caseInsensitiveParams, "spark.adb.dbtable") match {
        case Some(value) => AdbDbTableName(value)
        case _ => throw new IllegalArgumentException("Missing required option spark.adb.dbtable")
      },

      adbJdbcDriverName = AdbJdbcDriverName(getOrElseAdbOption(caseInsensitiveParams, "spark.adb.driver", "org.postgresql.Driver")),

      adbUserName = getAdbOption(caseInsensitiveParams, "spark.adb.user") match {
        case Some(value) => AdbUserName(value)
        case _ => throw new IllegalArgumentException("Missing required option spark.adb.user")
      },

      adbUserPassword = AdbUserPassword(getAdbOption(caseInsensitiveParams, "spark.adb.password")),

      gpfdistPort = GpfdistPort {
        getAdbOption(caseInsensitiveParams, "spark.adb.server.port") match {
          // Only a port string that is present goes through the range check; an absent one becomes
          // None.
          case Some(str) => validatePortRangeOption(str)
          case _ => None
        }
      },

      gpfdistUseWorkerHostnameFlag = GpfdistUseWorkerHostnameFlag {
        // The comparison is exact and case-sensitive, so TRUE counts as false here, unlike
        // spark.adb.batch.enable, which is lower-cased first.
        getOrElseAdbOption(caseInsensitiveParams, "spark.adb.server.usehostname", "false") == "true"
      },

      gpfdistHostnameEnvVariable = GpfdistHostnameEnvVariable {
        getAdbOption(caseInsensitiveParams, "spark.adb.server.env.name")
      },

      jdbcMaximumPoolSize = JdbcMaximumPoolSize {
        // A non-numeric value such as four makes toInt throw NumberFormatException rather than use
        // the default.
        getOrElseAdbOption(caseInsensitiveParams, "spark.adb.pool.maxsize", "4").toInt
      },

      jdbcIdleTimeoutMs = JdbcIdleTimeoutMs {
        getOrElseAdbOption(caseInsensitiveParams, "spark.adb.pool.timeoutms", "10000").toInt
      },

      jdbcMinimumIdle = JdbcMinimumIdle {
        getOrElseAdbOption(caseInsensitiveParams, "spark.adb.pool.minidle", "0").toInt
      },

      debugMode = DebugMode {
        getOrElseAdbOption(caseInsensitiveParams, "spark.adb.debugmode", "false") == "true"
      }
    )
  }

  private def validateReadOptions(caseInsensitiveParams: Map[String, String]): ReadConnectorOptions = {
    val partitionColumn = getAdbOption(caseInsensitiveParams, "spark.adb.partition.column")
    val partitionCount = getAdbOption(caseInsensitiveParams, "spark.adb.partition.count")
    val partitionColumnHashFunc = getAdbOption(caseInsensitiveParams, "spark.adb.partition.hash")
    // Lower-casing here means TRUE or True also turns batching on.
    val isBatchEnable = getOrElseAdbOption(caseInsensitiveParams, "spark.adb.batch.enable", "false").toLowerCase

    ReadConnectorOptions(
      adbTablePartitionColumnName = AdbTablePartitionColumnName {
        // A partition column may not be combined with a hash expression; a hash given alone passes
        // through unchanged.
        partitionColumn match {
          case Some(x) =>
            partitionColumnHashFunc match {
              case None => Some(x)
              case Some(_) =>
                throw new IllegalArgumentException("Options spark.adb.partition.column and " +
                  "spark.adb.partition.hash are mutually exclusive")
            }
          case _ => None
        }
      },

      adbTablePartitionColumnHashFunction = AdbTablePartitionColumnHashFunction(partitionColumnHashFunc),

      adbPartitionsCount = AdbPartitionsCount(partitionCount match {
        case Some(value) =>
          // For count 8 this gives Some(8), 0 fails the positivity check, and abc fails the
          // integer check.
          Try(value.toInt) match {
            case Success(v) =>
              if (v >= 1) {
                Some(v)
              } else {
                throw new IllegalArgumentException("Option spark.adb.partition.count should be > 0")
              }
            case Failure(_) =>
              throw new IllegalArgumentException("Option spark.adb.partition.count value should be integer")
          }
        case None => None
      }),

      readMode = AdbReadMode(ReadMode.GPFDIST),

      cursorRetrieveBatchSize = AdbParallelCursorRetrieveBatchSize(8192),

      batchEnable = BatchEnable(isBatchEnable == "true"),

      batchMemoryMode = BatchMemoryMode {
        // Values are compared in upper case, so off_heap works. An unknown or missing mode is an
        // error only when batching is on; with batching off, for example foo, the mode becomes
        // None.
        getAdbOption(caseInsensitiveParams, "spark.adb.batch.memorymode") match {
          case Some(x) if x.toUpperCase == "OFF_HEAP" => Some(MemoryMode.OFF_HEAP)
          case Some(x) if x.toUpperCase == "ON_HEAP" => Some(MemoryMode.ON_HEAP)
          case Some(_) if isBatchEnable == "true" =>
            throw new IllegalArgumentException("Invalid spark.adb.batch.memoryMode option value. " +
              s"Permissible values: ${MemoryMode.values.mkString(", ")}")
          case None if isBatchEnable == "true" =>
            throw new IllegalArgumentException("Missing required option spark.adb.batch.memoryMode")
          case _ => None
        }
      }
    )
  }

  private def validateWriteOptions(caseInsensitiveParams: Map[String, String]): WriteConnectorOptions = {
    WriteConnectorOptions(
      adbTruncateTargetTableFlag = AdbTruncateTargetTableFlag {
        // Like the other flags, only the exact string true enables truncation.
        getOrElseAdbOption(caseInsensitiveParams, "spark.adb.table.truncate", "false") == "true"
      },

      adbCreateTargetTableWithClause = AdbCreateTargetTableWithClause {
        // The WITH and DISTRIBUTED BY texts are passed on as given, with no checks here.
        getAdbOption(caseInsensitiveParams, "spark.adb.create.table.with")
      },

      adbCreateTargetTableDistributedBy = AdbCreateTargetTableDistributedBy {
        getAdbOption(caseInsensitiveParams, "spark.adb.create.table.distributedby")
      }
    )
  }
}
