package io.arenadata.spark.adb

import org.apache.spark.sql.SparkSession

import java.sql.{Connection, DriverManager}
import java.util.Properties

/**
 * The database the tests run against: PostgreSQL started by stubs/standin, reached through the
 * stand-in driver, and a local Spark session whose gpfdist servers listen on loopback.
 */
object StandInDatabase {
  val url: String = sys.env.getOrElse("STANDIN_URL", "jdbc:postgresql://localhost:5433/adb")
  val user = "postgres"
  val driver = "gpstandin.StandInDriver"

  /** Options every read and write passes. */
  val options: Map[String, String] = Map(
    "spark.adb.url" -> url,
    "spark.adb.user" -> user,
    "spark.adb.driver" -> driver,
    "spark.adb.server.env.name" -> "ADB_GPFDIST_HOST")

  /** A plain PostgreSQL connection, to set up and check tables. */
  def connect(): Connection = {
    val props = new Properties()
    props.setProperty("user", user)
    new org.postgresql.Driver().connect(url, props)
  }

  def execute(sql: String*): Unit = {
    val conn = connect()
    try sql.foreach(s => conn.createStatement().execute(s)) finally conn.close()
  }

  def query(sql: String): List[List[String]] = {
    val conn = connect()
    try {
      val rs = conn.createStatement().executeQuery(sql)
      val n = rs.getMetaData.getColumnCount
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to n).map(r.getString).toList).toList
    } finally conn.close()
  }

  private var current: Option[(Map[String, String], SparkSession)] = None

  /**
   * The Spark session with the given configuration, built anew when the active one has another.
   */
  def spark(conf: Map[String, String] = Map.empty): SparkSession = synchronized {
    current.collect { case (c, session) if c == conf => session }.getOrElse {
      current.foreach(_._2.stop())
      val session = conf.foldLeft(SparkSession.builder().master("local[2]").appName("adb-connector-test")
        .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2")) {
        case (builder, (k, v)) => builder.config(k, v)
      }.getOrCreate()
      current = Some((conf, session))
      session
    }
  }

  /** A table over the types the converters handle, with NULLs and an empty string. */
  def createTypedTable(table: String): Unit = execute(
    s"DROP TABLE IF EXISTS $table",
    s"""CREATE TABLE $table (id int NOT NULL, big bigint, amount numeric(10,2), ratio double precision,
       |  name text, flag boolean, day date, ts timestamp, tstz timestamptz, raw bytea, span interval)""".stripMargin,
    s"""INSERT INTO $table VALUES
       |  (1, 10000000000, 12.50, 1.5, 'one', true, '2024-01-01', '2024-01-01 10:00:00', '2024-01-01 10:00:00+00', '\\x4142', '1 day'),
       |  (2, -2, 0.01, -0.25, '', false, '2024-02-15', '2024-02-15 11:30:00.5', '2024-02-15 11:30:00+03', '\\x', '2 hours'),
       |  (3, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
       |  (4, 4, 99999999.99, 1e10, 'quote " and | bar', true, '2024-03-31', '2024-03-31 23:59:59', '2024-03-31 23:59:59+00', '\\xff00', '1 year 2 mons'),
       |  (5, 5, -7.00, 0, E'five\\nlines', false, '2024-05-05', '2024-05-05 05:05:05', '2024-05-05 05:05:05+00', '\\x05', '00:00:01'),
       |  (6, 6, 6.06, 6.5, 'six', true, '2024-06-06', '2024-06-06 06:06:06', '2024-06-06 06:06:06+00', '\\x06', '6 days')""".stripMargin)
}
