/*
 * Starts the standalone gpfdist service on a loopback port and speaks HTTP/1.1 to it the way
 * segments do. A POST to a write path pushes CSV, which lands in the data transfer queue as rows
 * or as one columnar batch depending on the batch flag. A GET on a read path streams the rows
 * queued under the segment id that the request names. Each service is stopped in a finally block,
 * so its port is released even when an assertion fails.
 */
package io.arenadata.spark.adb.gpfdist.service

import io.arenadata.spark.adb.domain.entities.options.impl.Options.GpfdistHostnameEnvVariable
import org.apache.spark.memory.MemoryMode
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.{CalendarInterval, UTF8String}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The standalone gpfdist service, spoken to over HTTP on loopback as segments do.
 */
class FinagleHttpServiceTest {
  /**
   * Int, string, boolean and interval columns make nulls, empty strings and interval parsing
   * visible in the results.
   */
  private val schema = StructType(Seq(StructField("id", IntegerType), StructField("name", StringType),
    StructField("flag", BooleanType), StructField("span", CalendarIntervalType)))
  private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

  /**
   * Batch mode is given an on-heap memory mode, while row mode passes None.
   */
  private def service(batch: Boolean, writeBuffer: Map[Int, ConcurrentLinkedQueue[Row]] = Map.empty) =
    FinagleHttpService(schema, writeBuffer, batchEnable = batch, memoryMode = if (batch) Some(MemoryMode.ON_HEAP) else None,
      serverEnvName = GpfdistHostnameEnvVariable(Some("ADB_GPFDIST_HOST")))

  /**
   * Every request carries the transaction, command, session and protocol ids, and the caller's
   * headers override these defaults.
   */
  private def send(s: FinagleHttpService, path: String, headers: Map[String, String], body: Option[String]): HttpResponse[String] = {
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${s.bindingPort}$path"))
    (Map("X-GP-XID" -> "1", "X-GP-CID" -> "0", "X-GP-SN" -> "0", "X-GP-PROTO" -> "0") ++ headers)
      .foreach { case (k, v) => builder.header(k, v) }
    val request = body match {
      case Some(text) => builder.POST(HttpRequest.BodyPublishers.ofString(text))
      case None => builder.GET()
    }
    client.send(request.build(), HttpResponse.BodyHandlers.ofString())
  }

  /**
   * Three POSTs in sequence: an empty chunk, a data chunk, then an empty chunk marked done.
   */
  private def push(s: FinagleHttpService): Unit = {
    assertEquals(200, send(s, "/gpfdist/write/test", Map("X-GP-SEQ" -> "1"), Some("")).statusCode())
    // Row 2's empty name field and empty flag become null, row 3's quoted "" becomes an empty
    // string, and "2 mons" becomes an interval.
    assertEquals(200, send(s, "/gpfdist/write/test", Map("X-GP-SEQ" -> "2"), Some("1|one|t|1 day\n2||f|\n3|\"\"||2 mons\n")).statusCode())
    assertEquals(200, send(s, "/gpfdist/write/test", Map("X-GP-SEQ" -> "3", "X-GP-DONE" -> "1"), Some("")).statusCode())
  }

  @Test
  def pushedCsvBecomesRowsOrBatches(): Unit = {
    val rows = service(batch = false)
    try {
      push(rows)
      // In row mode, the queue yields internal rows in the order they were pushed.
      val received = rows.dataTransferQueue.getRowIterator.toArray.toSeq.map(_.asInstanceOf[org.apache.spark.sql.catalyst.InternalRow])
      assertEquals(Seq(1, 2, 3), received.map(_.getInt(0)))
      assertEquals(UTF8String.fromString("one"), received.head.getUTF8String(1))
      assertTrue(received(1).isNullAt(1))
      assertEquals(UTF8String.EMPTY_UTF8, received(2).getUTF8String(1))
      assertTrue(received(2).isNullAt(2))
      // "2 mons" gives two months with zero days and zero microseconds.
      assertEquals(new CalendarInterval(2, 0, 0), received(2).getInterval(3))
      // A request with protocol 1 is answered with 400.
      assertEquals(400, send(rows, "/gpfdist/write/test", Map("X-GP-PROTO" -> "1", "X-GP-SEQ" -> "2"), Some("1|a|t|\n")).statusCode())
    } finally rows.stop()

    val batches = service(batch = true)
    try {
      push(batches)
      // All three pushed rows arrive together in the first batch.
      val batch = batches.dataTransferQueue.getBatchIterator.peek()
      assertEquals(3, batch.numRows())
      assertEquals(Seq(1, 2, 3), (0 until 3).map(batch.column(0).getInt))
      assertTrue(batch.column(1).isNullAt(1))
      assertEquals(UTF8String.EMPTY_UTF8, batch.column(1).getUTF8String(2))
      assertFalse(batch.column(2).getBoolean(1))
      assertTrue(batch.column(3).isNullAt(1))
      // "1 day" gives one day with zero months.
      assertEquals(new CalendarInterval(0, 1, 0), batch.column(3).getInterval(0))
    } finally batches.stop()
  }

  @Test
  def getStreamsTheSegmentsQueuedRows(): Unit = {
    val queue = new ConcurrentLinkedQueue[Row]()
    // The comma and double quotes in this field show how the CSV options quote output.
    queue.add(Row(7, "seven, \"quoted\"", true, null))
    queue.add(Row(8, "eight", false, null))
    val headed = new ConcurrentLinkedQueue[Row]()
    headed.add(Row(9, "nine", true, null))
    val s = service(batch = false, Map(0 -> queue, 1 -> headed))
    try {
      // Segment 0 is served only from the queue under key 0, and nulls print as null.
      val response = send(s, "/gpfdist/read/test", Map("X-GP-SEGMENT-ID" -> "0", "X-GP-CSVOPT" -> "m1x92q39n1h0"), None)
      assertEquals(200, response.statusCode())
      assertEquals("7,'seven, \"quoted\"',true,null\n8,eight,false,null\n", response.body())
      // Reading drains the segment's queue.
      assertTrue(queue.isEmpty)
      // The only change in the options is h1 instead of h0, and the response now begins with a
      // line of column names.
      assertEquals("id,name,flag,span\n9,nine,true,null\n",
        send(s, "/gpfdist/read/test", Map("X-GP-SEGMENT-ID" -> "1", "X-GP-CSVOPT" -> "m1x92q39n1h1"), None).body())
    } finally s.stop()
  }
}
