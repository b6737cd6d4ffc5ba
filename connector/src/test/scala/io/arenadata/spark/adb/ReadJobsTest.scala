/*
 * End-to-end read tests that load one typed table through the greengage format and check each
 * result against Spark's built-in JDBC reader on the same table. The PER_CLASS lifecycle lets
 * setUp be an instance @BeforeAll, so the table is built once and shared by every test. Results
 * are compared as sorted rows, which makes partition order irrelevant. Besides row equality, the
 * tests assert partition counts, schemas, the pushed-down parts of executed plans, error messages,
 * and that cursors and fetcher threads are gone after a read.
 */
package io.arenadata.spark.adb

import io.arenadata.spark.adb.StandInDatabase._
import io.arenadata.spark.adb.domain.entities.options.OptionUtils
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.{avg, col, count, desc, lit, max, min, sum}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

import scala.jdk.CollectionConverters._

/**
 * Reads through spark.read.format("greengage") against the stand-in with two segments: gpfdist and
 * partitioned reads, parallel-cursor reads, push-down, count-only reads and statistics.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReadJobsTest {
  private val table = "read_jobs"

  @BeforeAll
  def setUp(): Unit = {
    createTypedTable(table)
    // Refreshes the database's statistics on the new rows, which the row-count test reads back.
    execute(s"ANALYZE $table")
  }

  private def load(format: String, extra: (String, String)*): DataFrame =
    // Later maps win on duplicate keys, so extra options override both the shared options and the
    // table.
    spark().read.format(format).options(options ++ Map("spark.adb.dbtable" -> table) ++ extra).load()

  private def reference: DataFrame =
    // The reference uses only url, user and table, so it reads the table as Spark's plain JDBC
    // source types it.
    spark().read.format("jdbc").option("url", url).option("user", user).option("dbtable", table).load()

  private def rows(df: DataFrame): Seq[Seq[Any]] =
    // Byte arrays compare by reference, so they become sequences; sorting by the joined text
    // removes any dependence on partition order.
    df.collect().toSeq.map(_.toSeq.map {
      case bytes: Array[Byte] => bytes.toSeq
      case value => value
    }).sortBy(_.mkString("|"))

  private def assertSameRows(expected: DataFrame, actual: DataFrame): Unit = assertEquals(rows(expected), rows(actual))

  @Test
  def readsEveryRowTypedByTheTableOnePartitionPerSegment(): Unit = {
    val df = load("greengage")
    assertEquals(Seq(IntegerType, LongType, DecimalType(10, 2), DoubleType, StringType, BooleanType, DateType,
      TimestampType, TimestampType, BinaryType, StringType), df.schema.fields.map(_.dataType).toSeq)
    assertFalse(df.schema("id").nullable)
    assertEquals(2, df.rdd.getNumPartitions)
    assertSameRows(reference, df)
    val byId = df.collect().map(r => r.getInt(0) -> r).toMap
    // Row 2 holds an empty name and row 3 a null one, and the two must stay distinct through the
    // read.
    assertEquals("", byId(2).getString(4))
    assertTrue(byId(3).isNullAt(4))
    assertEquals(Seq[Byte](0x41, 0x42), byId(1).getAs[Array[Byte]]("raw").toSeq)
  }

  @Test
  def readsWithTheUserSchema(): Unit = {
    // A user schema limits the read to three columns, so the reference is projected the same way.
    val df = spark().read.format("greengage").options(options + ("spark.adb.dbtable" -> table))
      .schema("id INT, name STRING, day DATE").load()
    assertSameRows(reference.select("id", "name", "day"), df)
  }

  @Test
  def splitsTheReadAsAsked(): Unit = {
    val expected = reference
    // Naming a column without a count gives 3 partitions for flag.
    val byFlag = load("greengage", "spark.adb.partition.column" -> "flag")
    assertEquals(3, byFlag.rdd.getNumPartitions)
    assertSameRows(expected, byFlag)
    for (column <- Seq("id", "amount", "day", "ts")) {
      // Numeric, decimal, date and timestamp columns are each range-split into the 3 requested
      // partitions.
      val ranged = load("greengage", "spark.adb.partition.column" -> column, "spark.adb.partition.count" -> "3")
      assertEquals(3, ranged.rdd.getNumPartitions)
      assertSameRows(expected, ranged)
    }
    // a partition column the read leaves out is typed by its database type
    execute("DROP TABLE IF EXISTS read_tags", s"CREATE TABLE read_tags AS SELECT id, ARRAY[id % 2] AS tags FROM $table")
    // The array column is not in any read here, so its type comes from the service's own metadata
    // lookup.
    val service = JdbcService(OptionUtils.validateGenericOptions(Map.empty, options + ("spark.adb.dbtable" -> "read_tags")))
    assertEquals(ArrayType(IntegerType), service.getSparkColumnMetadata(AdbTableIdentifier("public", "read_tags"), "tags")(0).dataType)
    // A count alone, with neither column nor hash, still yields exactly that many partitions.
    val hashed = load("greengage", "spark.adb.partition.count" -> "4")
    assertEquals(4, hashed.rdd.getNumPartitions)
    assertSameRows(expected, hashed)
    // A user hash expression takes the place of a column and is split by the given count.
    val ownHash = load("greengage", "spark.adb.partition.hash" -> "id * 7", "spark.adb.partition.count" -> "2")
    assertEquals(2, ownHash.rdd.getNumPartitions)
    assertSameRows(expected, ownHash)
  }

  @Test
  def refusesPartitioningItCannotDo(): Unit = {
    // Conflicting options fail at load, before any job runs.
    val both = assertThrows(classOf[IllegalArgumentException], () =>
      load("greengage", "spark.adb.partition.column" -> "id", "spark.adb.partition.hash" -> "id"))
    assertEquals("Options spark.adb.partition.column and spark.adb.partition.hash are mutually exclusive", both.getMessage)
    // A text partition column passes load and fails only once collect runs the read.
    val text = assertThrows(classOf[RuntimeException], () =>
      load("greengage", "spark.adb.partition.column" -> "name", "spark.adb.partition.count" -> "2").collect())
    assertTrue(text.getMessage.contains("Partition column type should be numeric, date or timestamp, but string found."))
  }

  @Test
  def countsWithoutTransferringRows(): Unit = {
    assertEquals(6L, load("greengage").count())
    // The filter removes two of the six rows.
    assertEquals(4L, load("greengage").where(col("id") > 2).count())
  }

  @Test
  def reportsTheRowCountOfTheDatabasePlan(): Unit = {
    // The row count is taken from the optimized plan's statistics, without running a job.
    val stats = load("greengage").queryExecution.optimizedPlan.stats
    assertEquals(Some(BigInt(6)), stats.rowCount)
  }

  @Test
  def readsThroughOneParallelCursor(): Unit = {
    val df = load("greengage", "spark.adb.read.mode" -> "Parallel_Cursor", "spark.adb.read.cursor.batch.size" -> "2")
    // the partitions of the plan that collect runs, so that no other cursor is declared
    assertEquals(2, df.queryExecution.toRdd.getNumPartitions)
    assertSameRows(reference, df)
    // Cursor names start with the application id, dashes turned to underscores, so this counts the
    // endpoints this application left open.
    val endpoints = "SELECT count(*) FROM gp_get_endpoints() WHERE cursorname LIKE '" +
      io.arenadata.spark.adb.spark3.scan.BaseAdbScan.applicationId.replace("-", "_") + "%'"
    val deadline = System.currentTimeMillis() + 30000
    // Closing may lag the read, so the count is polled every 200 ms for up to 30 seconds before
    // the final check.
    while (query(endpoints) != List(List("0")) && System.currentTimeMillis() < deadline) Thread.sleep(200)
    assertEquals(List(List("0")), query(endpoints))
    val topTwo = load("greengage", "spark.adb.read.mode" -> "parallel_cursor").orderBy(desc("id")).limit(2)
    // A sorted limit of two is read in a single partition.
    assertEquals(1, topTwo.queryExecution.toRdd.getNumPartitions)
    assertEquals(Seq(6, 5), topTwo.collect().map(_.getInt(0)).toSeq)
    // a cursor that cannot be declared fails with its own error and gives its connection back
    val onePool = Seq("spark.adb.read.mode" -> "parallel_cursor", "spark.adb.pool.maxsize" -> "1", "spark.adb.pool.timeoutms" -> "1000")
    // The column nosuch does not exist, so declaring the cursor fails.
    val undeclared = assertThrows(classOf[Exception], () => spark().read.format("greengage")
      .options(options ++ Map("spark.adb.dbtable" -> table) ++ onePool).schema("id INT, nosuch STRING").load().collect())
    assertTrue(undeclared.getMessage.contains("nosuch"), undeclared.getMessage)
    // With a pool of one connection and a one-second wait, this read succeeds only if the failed
    // read returned its connection.
    assertSameRows(reference, load("greengage", onePool: _*))
    val bad = assertThrows(classOf[IllegalArgumentException], () => load("greengage", "spark.adb.read.mode" -> "bogus"))
    assertEquals("Invalid spark.adb.read.mode option value. Permissible values: GPFDIST, PARALLEL_CURSOR", bad.getMessage)
    // a read that stops early releases the fetchers that wait on a full buffer
    load("greengage", "spark.adb.read.mode" -> "parallel_cursor", "spark.adb.read.cursor.batch.size" -> "1").rdd
      .mapPartitions { rows => val started = rows.hasNext; Thread.sleep(1000); Iterator(started) }.collect()
    // Counts live threads with a frame named fetchRowsBatch, polled for up to five seconds.
    def waitingFetchers = Thread.getAllStackTraces.asScala.count(_._2.exists(_.getMethodName == "fetchRowsBatch"))
    val released = System.currentTimeMillis() + 5000
    while (waitingFetchers > 0 && System.currentTimeMillis() < released) Thread.sleep(100)
    assertEquals(0, waitingFetchers)
  }

  @Test
  def pushesDownWhatTheDatabaseCanCompute(): Unit = {
    // Every push-down check runs in both read modes, each with a single partition.
    for (mode <- Seq("gpfdist", "parallel_cursor")) {
      val df = load("greengage", "spark.adb.read.mode" -> mode, "spark.adb.partition.count" -> "1")
      val filtered = df.select("id", "name", "amount")
        .where(col("id") > 1 && col("id").isin(2, 3, 4, 5) && (col("amount").isNull || col("name").startsWith("f")))
      assertSameRows(reference.select("id", "name", "amount")
        .where(col("id") > 1 && col("id").isin(2, 3, 4, 5) && (col("amount").isNull || col("name").startsWith("f"))), filtered)
      // The plan must show the filter pushed, starting with id > 1.
      assertTrue(filtered.queryExecution.executedPlan.toString.contains("PushedPredicates: [id > 1"))

      val page = df.select("id").orderBy("id").limit(4).offset(1)
      // Compared in order, not sorted, since the page depends on the ordering.
      assertEquals(reference.select("id").orderBy("id").limit(4).offset(1).collect().toSeq, page.collect().toSeq)

      val limited = df.select("id").where(col("id") >= 2).limit(3)
      assertEquals(3, limited.collect().length)
      assertTrue(limited.queryExecution.executedPlan.toString.contains("PushedLimit: 3"))

      val grouped = df.groupBy("flag").agg(count(lit(1)), sum("big"), min("id"), max("ratio"), avg("amount"))
      assertSameRows(reference.groupBy("flag").agg(count(lit(1)), sum("big"), min("id"), max("ratio"), avg("amount")), grouped)
      val plan = grouped.queryExecution.executedPlan.toString
      // Column names appear quoted in the pushed aggregates and group-by.
      assertTrue(plan.contains("PushedAggregates: [COUNT(*), SUM(\"big\"), MIN(\"id\"), MAX(\"ratio\"), AVG(\"amount\")]"), plan)
      assertTrue(plan.contains("PushedGroupBy: [\"flag\"]"), plan)
    }
    // Aggregates with no grouping are pushed as well.
    val twoSums = load("greengage").agg(sum("big"), sum("ratio"))
    assertSameRows(reference.agg(sum("big"), sum("ratio")), twoSums)
    assertTrue(twoSums.queryExecution.executedPlan.toString.contains("PushedAggregates: [SUM(\"big\"), SUM(\"ratio\")]"))
    // Grouping by two keys is checked for results only.
    assertSameRows(reference.groupBy("day", "flag").count(), load("greengage").groupBy("day", "flag").count())
  }
}
