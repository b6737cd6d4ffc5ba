/*
 * Writes the typed source table into fresh target tables through df.write, in both formats, with
 * Append and then Overwrite. Results are checked through Spark's built-in JDBC reader and direct
 * SQL, so the connector's own reader is not what validates its writer. Each loop pass drops and
 * recreates its own target before writing.
 */
package io.arenadata.spark.adb

import io.arenadata.spark.adb.StandInDatabase._
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

/**
 * Append and overwrite writes through df.write, in both formats, against the stand-in with two
 * segments.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WriteJobsTest {
  private val source = "write_jobs_source"

  @BeforeAll
  def setUp(): Unit = createTypedTable(source)

  /**
   * Spark's plain jdbc source, which reads without the connector.
   */
  private def jdbc(table: String): DataFrame =
    spark().read.format("jdbc").option("url", url).option("user", user).option("dbtable", table).load()

  /**
   * Same flattening as in the read tests: arrays become Seq and the rows are sorted.
   */
  private def rows(df: DataFrame): Seq[String] = df.collect().toSeq.map(_.toSeq.map {
    case bytes: Array[Byte] => bytes.toSeq
    case value => value
  }.mkString("|")).sorted

  private def write(df: DataFrame, format: String, table: String, mode: SaveMode, extra: (String, String)*): Unit =
    df.write.format(format).options(options ++ Map("spark.adb.dbtable" -> table) ++ extra).mode(mode).save()

  @Test
  def appendInsertsTheRowsIntoTheExistingTable(): Unit = {
    for (format <- Seq("greengage", "adb")) {
      val target = s"append_$format"
      // LIKE copies the source's columns, so the first append writes into matching types.
      execute(s"DROP TABLE IF EXISTS $target", s"CREATE TABLE $target (LIKE $source)")
      write(jdbc(source), format, target, SaveMode.Append)
      assertEquals(rows(jdbc(source)), rows(jdbc(target)))
      val readBack = spark().read.format(format).options(options + ("spark.adb.dbtable" -> target)).load()
      assertEquals(rows(jdbc(source)), rows(readBack))

      // A frame with only id and name plus a column the target lacks still appends, so the target
      // ends with 6 + 6 = 12 rows.
      write(jdbc(source).select("id", "name").withColumn("extra", lit(1)), format, target, SaveMode.Append)
      assertEquals(12L, jdbc(target).count())
      // Row 2's empty name was written twice as an empty string, not as NULL, so count(name) is
      // also 2.
      assertEquals(List(List("2", "2")), query(s"SELECT count(*), count(name) FROM $target WHERE id = 2 AND name = ''"))
      // A frame that shares no column with the target must fail, and the message is searched along
      // the cause chain because the error arrives wrapped.
      val none = assertThrows(classOf[Exception], () => write(jdbc(source).select(lit(1).as("other")), format, target, SaveMode.Append))
      assertTrue(Iterator.iterate[Throwable](none)(_.getCause).takeWhile(_ != null)
        .exists(e => String.valueOf(e.getMessage).contains(s"Target table public.$target")), none.toString)
    }
  }

  @Test
  def overwriteTruncatesOrRecreatesTheTable(): Unit = {
    for (format <- Seq("greengage", "adb")) {
      val target = s"overwrite_$format"
      // The target starts with a varchar(20) column and one old row, so the overwrite must remove
      // that row.
      execute(s"DROP TABLE IF EXISTS $target", s"CREATE TABLE $target (id int, name varchar(20))", s"INSERT INTO $target VALUES (100, 'old')")
      val fresh = jdbc(source).select("id", "name")
      // Truncating keeps the table definition, so name stays character varying and nullable.
      write(fresh, format, target, SaveMode.Overwrite, "spark.adb.table.truncate" -> "true")
      assertEquals(rows(fresh), rows(jdbc(target)))
      assertEquals(List(List("character varying", "YES")),
        query(s"SELECT data_type, is_nullable FROM information_schema.columns WHERE table_name = '$target' AND column_name = 'name'"))

      // Without truncate, the overwrite rebuilds the table from the frame's schema: id becomes NOT
      // NULL, and the options set the distribution key and the storage parameter.
      val typed = spark().read.format(format).options(options + ("spark.adb.dbtable" -> source)).load()
      write(typed, format, target, SaveMode.Overwrite,
        "spark.adb.create.table.distributedby" -> "id, day", "spark.adb.create.table.with" -> "fillfactor=70")
      assertEquals(rows(jdbc(source)), rows(jdbc(target)))
      assertEquals(List(List("NO", "{fillfactor=70}")), query(s"SELECT is_nullable, (SELECT reloptions FROM pg_class WHERE relname = '$target') " +
        s"FROM information_schema.columns WHERE table_name = '$target' AND column_name = 'id'"))
      // The distribution key columns are read in key order, so the result must be exactly id then
      // day.
      assertEquals(List(List("id,day")), query(s"SELECT string_agg(a.attname, ',' ORDER BY k.ord) FROM gp_distribution_policy d, " +
        s"unnest(d.distkey) WITH ORDINALITY k(attnum, ord), pg_attribute a WHERE d.localoid = '$target'::regclass " +
        s"AND a.attrelid = d.localoid AND a.attnum = k.attnum"))
    }
  }
}
