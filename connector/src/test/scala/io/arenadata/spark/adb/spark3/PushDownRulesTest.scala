/*
 * Pins the read rules the connector depends on. It checks the SQL text the query builder
 * assembles, and which pushed limits, offsets, top-N orders and aggregations the scan builder
 * accepts in its default, single-partition, partition-column and parallel-cursor modes. It also
 * checks that the cursor batch fetcher stops on an empty batch or on an error, keeping the rows it
 * has already fetched in both cases.
 */
package io.arenadata.spark.adb.spark3

import io.arenadata.spark.adb.cursor.AdbParallelCursorEndpointReader
import io.arenadata.spark.adb.domain.entities.options.OptionUtils
import io.arenadata.spark.adb.spark3.dialect.AdbSqlQueryBuilder
import io.arenadata.spark.adb.spark3.reader.AdbParallelCursorRowsBatchFetcher
import io.arenadata.spark.adb.spark3.scan.AdbScanBuilder
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.expressions.aggregate.{AggregateFunc, Aggregation, CountStar}
import org.apache.spark.sql.connector.expressions.filter.Predicate
import org.apache.spark.sql.connector.expressions.{Expression, Expressions, NullOrdering, SortDirection, SortOrder}
import org.apache.spark.sql.types.{IntegerType, StructType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The rules push-down and cursor reads rest on: the SQL the builder writes, what the scan builder
 * accepts in each mode, and how the batch fetcher ends.
 */
class PushDownRulesTest {
  /**
   * Builds the scan builder from read options alone, over a single integer column a.
   */
  private def scanBuilder(read: (String, String)*) =
    new AdbScanBuilder(new StructType().add("a", IntegerType), null, null, OptionUtils.validateReadOptions(Map.empty, read.toMap))

  /**
   * COUNT(*) grouped by the given names, to compare against the partition column.
   */
  private def aggregation(groupBy: String*) =
    new Aggregation(Array[AggregateFunc](new CountStar()), groupBy.map(Expressions.column(_): Expression).toArray)

  @Test
  def builderWritesOneSelect(): Unit = {
    val predicate = new Predicate(">", Array[Expression](Expressions.column("a"), Expressions.literal(1)))
    // The empty compiled predicate leaves no trace; the remaining conditions are joined with AND.
    val sql = AdbSqlQueryBuilder().select("a", "count(1)").from("s.t").withPredicates(Seq(predicate))
      .withCompiledPredicates("", "b IS NULL").withGroupByColumns(Array("a")).withSortOrders(Array("a DESC"))
      .withLimit(5).withOffset(2).build()
    // The builder writes its clauses on separate lines, so line breaks and the whitespace around
    // them are folded into single spaces before comparing.
    assertEquals("SELECT a,count(1) FROM s.t WHERE (\"a\" > 1) AND (b IS NULL) GROUP BY a ORDER BY a DESC LIMIT 5 OFFSET 2",
      sql.split("\\s*\n\\s*").mkString(" ").trim)
    assertEquals("SELECT * FROM (SELECT 1) AS q", AdbSqlQueryBuilder().fromSubQuery("SELECT 1", "q").build().split("\\s*\n\\s*").mkString(" ").trim)
    // A select without a from clause is rejected.
    assertThrows(classOf[IllegalArgumentException], () => AdbSqlQueryBuilder().select("a").build())
  }

  @Test
  def partialPushDownLimitsOffsetTopNAndCompleteAggregation(): Unit = {
    val order = Array[SortOrder](new SortOrder {
      override def expression(): Expression = Expressions.column("a")
      override def direction(): SortDirection = SortDirection.DESCENDING
      override def nullOrdering(): NullOrdering = NullOrdering.NULLS_LAST
      override def children(): Array[Expression] = Array(expression())
    })
    // With no options, filters stay partially pushed, and offset, top-N and complete aggregation
    // are all refused.
    val segments = scanBuilder()
    assertTrue(segments.isPartiallyPushed)
    assertFalse(segments.pushOffset(1))
    assertFalse(segments.pushTopN(order, 3))
    assertFalse(segments.supportCompletePushDown(aggregation("a")))

    // The partition column is given as A and still matches a grouping by a, so the match ignores
    // case. Grouping by any other column is not complete.
    val byColumn = scanBuilder("spark.adb.partition.column" -> "A")
    assertTrue(byColumn.supportCompletePushDown(aggregation("a")))
    assertFalse(byColumn.supportCompletePushDown(aggregation("b")))

    // With one partition, filters are fully pushed and both limit and offset are accepted.
    val single = scanBuilder("spark.adb.partition.count" -> "1")
    assertFalse(single.isPartiallyPushed)
    assertTrue(single.pushLimit(10))
    assertTrue(single.pushOffset(3))

    // The cursor mode accepts a top-N and a complete aggregation even for a column that is not
    // partitioned.
    val cursor = scanBuilder("spark.adb.read.mode" -> "parallel_cursor")
    assertFalse(cursor.isPartiallyPushed)
    assertTrue(cursor.pushTopN(order, 3))
    assertTrue(cursor.supportCompletePushDown(aggregation("b")))
  }

  /**
   * Returns the batches in turn, then empty ones. Call number failAt throws instead; the default
   * of -1 never matches, because calls start at 1.
   */
  private class Endpoint(batches: Seq[Seq[InternalRow]], failAt: Int = -1) extends AdbParallelCursorEndpointReader {
    var calls = 0
    var closed = false
    override def retrieve(rows: Int): Seq[InternalRow] = {
      calls += 1
      if (calls == failAt) throw new IllegalStateException("endpoint lost")
      batches.lift(calls - 1).getOrElse(Seq.empty)
    }
    override def close(): Unit = closed = true
  }

  @Test
  def fetcherEndsOnAnEmptyBatchOrAnError(): Unit = {
    val rows = Seq(InternalRow(1), InternalRow(2), InternalRow(3))
    val endpoint = new Endpoint(Seq(rows.take(2), rows.drop(2)))
    val fetcher = new AdbParallelCursorRowsBatchFetcher(4, endpoint)
    // start returns once fetching has ended: two full batches plus the empty one that stops it
    // make 3 calls.
    fetcher.start()
    assertEquals(3, endpoint.calls)
    assertFalse(fetcher.noRowsLeft)
    // Drains the buffer until isValidRow rejects an element, which marks the end.
    val taken = Iterator.continually(fetcher.outBuffer.poll()).takeWhile(fetcher.isValidRow).toSeq
    assertEquals(rows, taken)
    assertTrue(fetcher.noRowsLeft)
    assertEquals(None, fetcher.fetchError)
    fetcher.close()
    assertTrue(endpoint.closed)

    val failing = new AdbParallelCursorRowsBatchFetcher(4, new Endpoint(Seq(rows), failAt = 2))
    // The second call fails, so start rethrows the error, but the first batch stays buffered and
    // can still be drained.
    assertThrows(classOf[IllegalStateException], () => failing.start())
    assertEquals("endpoint lost", failing.fetchError.get.getMessage)
    assertEquals(rows, Iterator.continually(failing.outBuffer.poll()).takeWhile(failing.isValidRow).toSeq)
    assertTrue(failing.noRowsLeft)
  }
}
