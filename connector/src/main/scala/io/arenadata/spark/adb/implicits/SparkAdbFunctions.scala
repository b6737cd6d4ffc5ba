/*
 * Adds ADB methods to a SparkSession. Connection and pool settings are read from the Spark
 * configuration to build a JdbcService. Queries, table listings and DataFrame creation are then
 * delegated to that service.
 */
package io.arenadata.spark.adb.implicits

import io.arenadata.spark.adb.domain.entities.options.impl.Options.{AdbJdbcConnectionString, AdbJdbcDriverName, AdbUserName, AdbUserPassword, DebugMode, JdbcIdleTimeoutMs, JdbcMaximumPoolSize, JdbcMinimumIdle}
import io.arenadata.spark.adb.jdbc.service.JdbcService
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
  * Class for extending [[SparkSession]] functions to work with ADB
  *
  * @param ss - spark session
  */
class SparkAdbFunctions(@transient val ss: SparkSession) extends Serializable {

  /**
   * Keys are lowercased, so every lookup below must use a lowercase key.
   */
  val conf: Map[String, String] = ss.sparkContext.getConf.getAll
    .map(elem => (elem._1.toLowerCase, elem._2)).toMap

  /**
   * Built eagerly when the object is constructed. A missing url or user throws
   * IllegalArgumentException, and a non-numeric pool setting makes toInt throw
   * NumberFormatException.
   */
  val jdbcService = {
    /**
      * ADB connection string
      */
    val connectionString = AdbJdbcConnectionString(
      conf.getOrElse("spark.adb.url", throw new IllegalArgumentException("Missing required option spark.adb.url")))

    /**
      * ADB jdbc driver name
      */
    val driverName = AdbJdbcDriverName(conf.getOrElse("spark.adb.driver", "org.postgresql.Driver"))

    /**
      * ADB user name
      */
    val userName = AdbUserName(conf.getOrElse("spark.adb.user", throw new IllegalArgumentException("Missing required option spark.adb.user")))

    /**
      * ADB user password
      */
    val password = AdbUserPassword(conf.get("spark.adb.password"))

    /**
      * Jdbc pool maximum pool size
      */
    val size = JdbcMaximumPoolSize(conf.getOrElse("spark.adb.pool.maxsize", "64").toInt)

    /**
      * Jdbc pool connection timeout in milliseconds
      */
    val ms = JdbcIdleTimeoutMs(conf.getOrElse("spark.adb.pool.timeoutms", "10000").toInt)

    /**
      * Jdbc pool minimum idle connections
      */
    val idle = JdbcMinimumIdle(conf.getOrElse("spark.adb.pool.minidle", "0").toInt)

    // Only the exact value true turns debug mode on. TRUE or yes leave it off.
    val debugMode: Boolean = "true".equals(conf.getOrElse("spark.adb.debugmode", "false"))

    // The password stays an Option, so a missing spark.adb.password is passed on as None instead
    // of failing.
    JdbcService(connectionString, driverName, userName, password, size, ms, idle, DebugMode(debugMode))
  }

  /**
    * Execute SELECT query on ADB master and fetch result to spark
    *
    * @param query - select query for execute
    * @return [[DataFrame]]
    */
  def executeAdbSelectQueryOnMaster(query: String): DataFrame = {
    // The whole result set is fetched over JDBC before Spark sees any of it.
    val (data, schema) = jdbcService.extractData(query)
    // The fetched rows are spread into an RDD and paired with the schema returned by the query.
    ss.createDataFrame(ss.sparkContext.parallelize(data.toSeq), schema)
  }

  /**
    * Execute query on ADB master
    *
    * @param query - query for execute
    */
  def executeAdbQueryOnMaster(query: String): Unit = jdbcService.executeUpdateQuery(query)

  /**
    * Get ADB tables list (from all non system schemas)
    *
    * @return [[Map]] where key - schema name, value - tables in schema
    */
  def getAdbTablesList: Map[String, List[String]] = jdbcService.getTablesList

  /**
    * Get ADB tables list in current schema (from 'spark.adb.dbschema' option)
    *
    * @return [[List]] with tables list in current schema
    */
  def getAdbCurrentSchemaTablesList: List[String] = {
    // Without the option the public schema is used, and an unknown schema yields an empty list.
    val schemaName = conf.getOrElse("spark.adb.dbschema", "public")
    jdbcService.getTablesList.getOrElse(schemaName, List())
  }
}
