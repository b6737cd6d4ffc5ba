// Stand-in for the Greenplum-compatible database (not part of the connector): parallel retrieve
// cursors, their endpoints and the retrieve connections to them.
package gpstandin

import java.sql.{Connection, SQLException}
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import scala.jdk.CollectionConverters._
import scala.util.Try
import StandIn._

/** An endpoint: the share of a cursor's rows one segment (or the coordinator, -1) serves. */
final class Endpoint(val segment: Int, val name: String, val token: String, val share: String, rows: Long) {
  private val left = new AtomicLong(rows)
  private val finished = new AtomicBoolean
  /** Counts `n` more rows as retrieved; true the first time the share is exhausted. */
  def retrieved(n: Long): Boolean = left.updateAndGet(l => math.max(0L, l - n)) == 0 && finished.compareAndSet(false, true)
}

/** A parallel retrieve cursor: its rows, materialized in `table`, and its endpoints. `admin` is an autocommit connection. */
final class Cursor(val table: String, val columns: String, val url: String, val info: Properties, val user: String,
                   val endpoints: Seq[Endpoint], admin: Connection) {
  def retrieved(e: Endpoint, n: Long): Unit = if (e.retrieved(n)) admin.synchronized {
    update(admin, "UPDATE gp_standin.endpoints SET state = 'FINISHED' WHERE auth_token = ?", e.token)
  }

  def close(): Unit = {
    Cursors.live.remove(this)
    admin.synchronized {
      try {
        update(admin, "DELETE FROM gp_standin.endpoints WHERE auth_token = ANY (?)", admin.createArrayOf("text", endpoints.map(_.token).toArray[AnyRef]))
        exec(admin, s"DROP TABLE IF EXISTS $table")
      } finally admin.close()
    }
  }
}

object Cursors {
  val live: java.util.Set[Cursor] = ConcurrentHashMap.newKeySet[Cursor]()
  private val Gathering = """(?i)\b(order\s+by|limit|offset)\b""".r
  private val Aggregate = """(?i)\b(count|sum|min|max|avg)\s*\(""".r
  private val Grouping = """(?i)\bgroup\s+by\b""".r

  /** `DECLARE name PARALLEL RETRIEVE CURSOR FOR select` on a connection to `url` of session `session`. */
  def declare(name: String, select: String, url: String, info: Properties, n: Int, session: String): Cursor = {
    val props = org.postgresql.Driver.parseURL(url, info)
    val admin = pg.connect(url, info)
    val table = s"gp_standin.prc_${hex(8)}"
    try {
      // the rows are kept under numbered columns and served under the select's own names, which may repeat
      val labels = { val st = admin.prepareStatement(select); try { val m = st.getMetaData; (1 to m.getColumnCount).map(m.getColumnLabel) } finally st.close() }
      exec(admin, s"CREATE TABLE $table AS SELECT s.*, row_number() OVER () AS gp_standin_rn FROM ($select\n) s(${labels.indices.map(i => s"c$i").mkString(", ")})")
      val columns = labels.zipWithIndex.map { case (label, i) => s"""c$i AS "${label.replace("\"", "\"\"")}"""" }.mkString(", ")
      val gathered = Gathering.findFirstIn(select).isDefined || Aggregate.findFirstIn(select).isDefined && Grouping.findFirstIn(select).isEmpty
      val shares = if (gathered) Seq(-1 -> "true") else (0 until n).map(k => k -> s"gp_standin_rn % $n = $k")
      val host = props.getProperty("PGHOST", "localhost").split(",")(0)
      val port = props.getProperty("PGPORT", "5432").split(",")(0).toInt
      val user = props.getProperty("user", System.getProperty("user.name"))
      val endpoints = shares.map { case (segment, share) =>
        val e = new Endpoint(segment, s"${name}_ep${if (segment < 0) "qd" else segment}", hex(16), share,
          query(admin, s"SELECT count(*) FROM $table WHERE $share").toLong)
        update(admin, "INSERT INTO gp_standin.endpoints VALUES (?, ?, ?, ?, ?, ?, ?, 'READY', ?)",
          segment, e.token, name, session, host, port, user, e.name)
        e
      }
      val cursor = new Cursor(table, columns, url, copyOf(info), user, endpoints, admin)
      live.add(cursor)
      cursor
    } catch {
      case t: Throwable =>
        Try(exec(admin, s"DROP TABLE IF EXISTS $table")); admin.close(); throw t
    }
  }

  /** A retrieve connection: accepted with the token of a live endpoint, then connected as the cursor's session. */
  def attach(props: Properties): Connection = {
    val token = props.getProperty("password", "")
    val cursor = live.asScala.find(c => c.user == props.getProperty("user") && c.endpoints.exists(_.token == token))
      .getOrElse(throw new SQLException("authentication failed for the retrieve connection", "28P01"))
    Session(pg.connect(cursor.url, cursor.info), cursor.url, cursor.info, Some(cursor))
  }
}
