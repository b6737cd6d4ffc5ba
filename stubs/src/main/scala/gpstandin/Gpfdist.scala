// Stand-in for the Greenplum-compatible database (not part of the connector): external tables and
// the segments' side of the gpfdist protocol.
package gpstandin

import java.io.{ByteArrayOutputStream, IOException}
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.nio.file.Files
import java.sql.{Connection, SQLException}
import java.util.concurrent.CompletionException
import java.util.concurrent.atomic.AtomicLong
import org.postgresql.PGConnection

/** An external table: a PostgreSQL table `name` plus where and how its rows travel. */
final case class External(name: String, writable: Boolean, locations: Seq[String], format: Format)

/** `FORMAT 'CSV' (...) ENCODING '...'` of an external table. */
final case class Format(delimiter: String, nul: String, quote: String, escape: String, newline: Option[String],
                        header: Boolean, encoding: Option[String]) {
  private def literal(s: String) = "'" + s.replace("'", "''") + "'"

  /** The options of a PostgreSQL COPY in this format. */
  def copy: String = s"FORMAT csv, DELIMITER ${literal(delimiter)}, NULL ${literal(nul)}, QUOTE ${literal(quote)}, " +
    s"ESCAPE ${literal(escape)}, HEADER $header" + encoding.fold("")(e => s", ENCODING ${literal(e)}")

  /** The X-GP-CSVOPT header describing this format. */
  def csvOpt: String = s"m1d${delimiter(0).toInt}x${escape(0).toInt}q${quote(0).toInt}" +
    newline.fold("")(l => "n" + Format.Newlines(l.toUpperCase)) + s"h${if (header) 1 else 0}"
}

object Format {
  private val Newlines = Map("LF" -> 1, "CR" -> 2, "CRLF" -> 3)
  private val Option_ = """(?i)\b(delimiter|null|quote|escape|newline)\s+(?:as\s+)?'((?:[^']|'')*)'""".r
  private val Header = """(?i)\bheader\b""".r

  def apply(format: String, options: String, encoding: String): Format = {
    if (!format.equalsIgnoreCase("csv")) throw new SQLException(s"FORMAT '$format' is not supported here, only 'CSV'", "0A000")
    val given = Option_.findAllMatchIn(Option(options).getOrElse("")).map(m => m.group(1).toLowerCase -> m.group(2).replace("''", "'")).toMap
    val quote = given.getOrElse("quote", "\"")
    Format(given.getOrElse("delimiter", ","), given.getOrElse("null", ""), quote, given.getOrElse("escape", quote),
      given.get("newline"), Header.findFirstIn(Option(options).getOrElse("")).isDefined, Option(encoding))
  }
}

object Gpfdist {
  private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
  private val ids = new AtomicLong(System.currentTimeMillis)
  private val Chunk = 1 << 20

  /** INSERT INTO a writable external table `e`: every one of `n` segments pushes its share of the rows. */
  def push(conn: Connection, e: External, n: Int): Unit = {
    val xid = ids.incrementAndGet().toString
    val urls = e.locations.map(web)
    val seq = Array.fill(n, urls.size)(0)
    def post(k: Int, u: Int, body: Array[Byte], done: Boolean = false): Unit = {
      seq(k)(u) += 1
      val request = headers(urls(u), xid, k, n).header("X-GP-SEQ", seq(k)(u).toString).header("Content-Type", "text/plain")
      if (done) request.header("X-GP-DONE", "1")
      answer(http.send(request.POST(BodyPublishers.ofByteArray(body)).build(), BodyHandlers.discarding()))
    }
    val copy = conn.unwrap(classOf[PGConnection]).getCopyAPI
    for (k <- 0 until n; u <- urls.indices) post(k, u, Array.emptyByteArray)
    for (k <- 0 until n) {
      val out = copy.copyOut(s"COPY (SELECT * FROM ${e.name} WHERE abs(hashtext(ctid::text)::bigint) % $n = $k) TO STDOUT WITH (${e.format.copy})")
      val chunks = Seq.newBuilder[Array[Byte]]
      val buffer = new ByteArrayOutputStream
      Iterator.continually(out.readFromCopy()).takeWhile(_ != null).foreach { row =>
        buffer.write(row)
        if (buffer.size >= Chunk) { chunks += buffer.toByteArray; buffer.reset() }
      }
      if (buffer.size > 0) chunks += buffer.toByteArray
      chunks.result().foreach(post(k, k % urls.size, _))
    }
    for (k <- 0 until n; u <- urls.indices) post(k, u, Array.emptyByteArray, done = true)
  }

  /** INSERT ... FROM a readable external table `e`: every one of `n` segments reads the locations at once, then PostgreSQL loads it all. */
  def pull(conn: Connection, e: External, n: Int): Unit = {
    val xid = ids.incrementAndGet().toString
    val files = for (k <- 0 until n; url <- e.locations) yield (k, url, Files.createTempFile("gp-standin-", ".csv"))
    try {
      files.map { case (k, url, file) =>
        http.sendAsync(headers(web(url), xid, k, n).header("X-GP-CSVOPT", e.format.csvOpt).GET().build(), BodyHandlers.ofFile(file))
      }.foreach(reply => answer(reply.join()))
      val copy = conn.unwrap(classOf[PGConnection]).getCopyAPI
      for ((_, _, file) <- files) {
        val in = Files.newInputStream(file)
        try copy.copyIn(s"COPY ${e.name} FROM STDIN WITH (${e.format.copy})", in) finally in.close()
      }
    } finally files.foreach(f => Files.deleteIfExists(f._3))
  }

  private def web(location: String) = location.replaceFirst("(?i)^gpfdist(s?)://", "http$1://")

  private def headers(url: String, xid: String, k: Int, n: Int) = HttpRequest.newBuilder(URI.create(url))
    .header("X-GP-XID", xid).header("X-GP-CID", "1").header("X-GP-SN", "1").header("X-GP-PROTO", "0")
    .header("X-GP-SEGMENT-ID", k.toString).header("X-GP-SEGMENT-COUNT", n.toString)

  /** Fails unless the gpfdist answer is 2xx; `exchange` is evaluated here so transport errors fail alike. */
  private def answer(exchange: => HttpResponse[_]): Unit = {
    val response = try exchange catch {
      case x @ (_: IOException | _: CompletionException) => throw new SQLException(s"gpfdist request failed: ${Option(x.getCause).getOrElse(x)}", "08006", x)
    }
    if (response.statusCode / 100 != 2)
      throw new SQLException(s"gpfdist ${response.request.method} ${response.uri} answered ${response.statusCode}", "08006")
  }
}
