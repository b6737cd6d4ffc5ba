package io.arenadata.spark.adb

import io.arenadata.spark.adb.StandInDatabase._
import io.arenadata.spark.adb.domain.entities.options.OptionUtils
import io.arenadata.spark.adb.jdbc.service.JdbcService
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{IntegerType, StringType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/**
 * Reads through format("adb"), the session functions and debug mode.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SessionJobsTest {
  /**
   * Table that setUp fills with six typed rows and that every read in this class targets.
   */
  private val table = "session_jobs"

  @BeforeAll
  def setUp(): Unit = createTypedTable(table)

  /**
   * In Map ++ the later entry wins, so extra options override both the shared options and the
   * table name.
   */
  private def load(format: String, extra: (String, String)*) =
    spark().read.format(format).options(options ++ Map("spark.adb.dbtable" -> table) ++ extra).load()

  private def rows(format: String, extra: (String, String)*): Seq[String] =
    // Byte arrays compare by reference, so they become Seq before mkString, and sorting removes
    // any dependence on partition order.
    load(format, extra: _*).collect().toSeq.map(_.toSeq.map {
      case bytes: Array[Byte] => bytes.toSeq
      case value => value
    }.mkString("|")).sorted

  @Test
  def adbFormatReadsAsGreengageDoes(): Unit = {
    assertEquals(rows("greengage"), rows("adb"))
    // Splitting the read on id into three partitions over a port range must return the same rows
    // as the plain read.
    assertEquals(rows("greengage"), rows("adb", "spark.adb.partition.column" -> "id", "spark.adb.partition.count" -> "3",
      "spark.adb.server.port" -> "41000-41099"))
    // Ids run from 1 to 6, so the filter id >= 4 keeps 4, 5 and 6, which gives 3.
    assertEquals(3L, load("adb").where(col("id") >= 4).count())
  }

  @Test
  def sessionFunctionsRunOnTheCoordinator(): Unit = {
    import io.arenadata.spark.adb.implicits._
    // This configuration differs from the active one, so a new session is built; with a pool of
    // one connection, a query that did not return it would wait up to 1000 ms.
    val spark = StandInDatabase.spark(Map("spark.adb.url" -> url, "spark.adb.user" -> user, "spark.adb.driver" -> driver,
      "spark.adb.pool.maxsize" -> "1", "spark.adb.pool.timeoutms" -> "1000"))
    try {
      val master = toSparkAdbFunctions(spark)
      val df = master.executeAdbSelectQueryOnMaster(s"SELECT id, name FROM $table WHERE id < 3 ORDER BY id")
      assertEquals(Seq(IntegerType, StringType), df.schema.fields.map(_.dataType).toSeq)
      // Row 2 holds an empty name, so it prints as "2|" where a NULL would print "null".
      assertEquals(Seq("1|one", "2|"), df.collect().toSeq.map(_.mkString("|")))
      // the one pooled connection is back for the next query
      assertEquals(1L, master.executeAdbSelectQueryOnMaster("SELECT 1").count())
      spark.executeAdbQueryOnMaster("CREATE TABLE IF NOT EXISTS session_created (a int)")
      // The DDL is checked over a plain PostgreSQL connection rather than through the connector.
      assertEquals(List(List("1")), query("SELECT count(*) FROM pg_tables WHERE tablename = 'session_created'"))
      assertTrue(spark.getAdbTablesList("public").contains("session_created"))
      assertTrue(spark.getAdbTablesList("pg_catalog").contains("gp_segment_configuration"))
      assertTrue(spark.getAdbCurrentSchemaTablesList.contains(table))
      // The session lacks a URL, and the refusal only comes when getAdbTablesList is called.
      val noUrl = StandInDatabase.spark(Map("spark.adb.user" -> user))
      assertEquals("Missing required option spark.adb.url",
        assertThrows(classOf[IllegalArgumentException], () => noUrl.getAdbTablesList).getMessage)
    } finally StandInDatabase.spark()
  }

  @Test
  def debugModeLogsTaggedQueries(): Unit = {
    // Dropping the log table first means the checks below see only the entries this read writes.
    execute("DROP TABLE IF EXISTS public.adb_spark_debug_query_log")
    assertEquals(6L, load("greengage", "spark.adb.debugmode" -> "true").collect().length)
    val logged = query("SELECT tags, millis >= 0, sql_command, params FROM public.adb_spark_debug_query_log")
    // PostgreSQL prints a true boolean as "t", so r(1) confirms that the logged duration is not
    // negative.
    assertTrue(logged.exists(r => r.head == "getAdbActivePrimarySegments" && r(1) == "t" && r(3).contains("value=p")), logged.toString)
    assertTrue(logged.exists(r => r.head == "populateTable" && r(2).contains("gp_segment_id")), logged.toString)
    // a service that stops leaves the others logging, and each keeps what it ran and what failed
    val debug = OptionUtils.validateGenericOptions(Map.empty, options ++ Map("spark.adb.dbtable" -> table, "spark.adb.debugmode" -> "true"))
    val stopped = JdbcService(debug)
    val live = JdbcService(debug)
    // Stopping one service must not stop the other service from logging.
    stopped.stop()
    try {
      assertEquals("adb", live.getDatabaseName)
      assertThrows(classOf[Exception], () => live.executeUpdateQuery("UPDATE no_such_table SET a = 1"))
      assertNotEquals(List(List("0")), query("SELECT count(*) FROM public.adb_spark_debug_query_log WHERE tags = 'getDatabaseName'"))
      // executedQueries and errorQueries are looked up by tag, and each returns pairs whose first
      // element is the SQL text.
      assertEquals(Seq("SELECT current_database()"), live.executedQueries(Seq("getDatabaseName")).map(_._1))
      assertEquals(Seq("UPDATE no_such_table SET a = 1"), live.errorQueries(Seq("executeUpdateQuery")).map(_._1))
    } finally live.stop()
  }
}
