// Stand-in for the Greenplum-compatible database (not part of the connector): a connection that
// gives the Greenplum meaning to the statements the connector prepares.
package gpstandin

import java.lang.reflect.{InvocationHandler, Method}
import java.sql.{Connection, PreparedStatement, ResultSet, SQLException}
import java.util.Properties
import scala.collection.mutable
import scala.util.Try
import StandIn._

object Session {
  def apply(real: Connection, url: String, info: Properties, retrieving: Option[Cursor]): Connection =
    proxy(classOf[Connection], new Session(real, url, copyOf(info), segments(url, real), retrieving))

  private val Name = """((?:"[^"]*"|[\w$]+)(?:\s*\.\s*(?:"[^"]*"|[\w$]+))?)"""
  private val SegmentId = """(?i)(?<![.\w$"'])(?<!\bas\s{1,20})gp_segment_id(?![\w$"'])""".r
  private val Declare = raw"""(?is)\s*declare\s+$Name\s+parallel\s+retrieve\s+cursor\s+(?:with(?:out)?\s+hold\s+)?for\s+(.*?)[\s;]*""".r
  private val Retrieve = raw"""(?is)\s*retrieve\s+(\d+|all)\s+from\s+endpoint\s+$Name[\s;]*""".r
  private val Close = raw"""(?is)\s*close\s+$Name[\s;]*""".r
  private val CreateExternal = raw"""(?is)\s*create\s+(?:(readable|writable)\s+)?external\s+(?:web\s+)?(temp\s+|temporary\s+)?table\s+$Name\s*(\(.*?\))\s*location\s*\((.*?)\)\s*format\s+'(\w+)'\s*(?:\((.*?)\))?\s*(?:encoding\s+'([^']*)')?.*""".r
  private val CreateDistributed = raw"""(?is)(\s*create\s+(?:\w+\s+)*?table\s+(?:if\s+not\s+exists\s+)?$Name.*?)\s+distributed\s+(?:by\s*\((.*?)\)|(randomly|replicated))[\s;]*""".r
  private val Drop = raw"""(?is)\s*drop\s+(?:external\s+)?(?:web\s+)?table\s+(if\s+exists\s+)?$Name(\s+cascade|\s+restrict)?[\s;]*""".r
  private val Insert = raw"""(?is)\s*insert\s+into\s+$Name(.*)""".r
  private val From = raw"""(?i)\bfrom\s+$Name""".r
  private val Quoted = """'([^']*)'""".r
  private val RecordPolicy =
    """WITH t AS (SELECT to_regclass(?)::oid AS oid),
      |  old AS (DELETE FROM pg_catalog.gp_distribution_policy p USING t WHERE p.localoid = t.oid)
      |INSERT INTO pg_catalog.gp_distribution_policy (localoid, policytype, distkey)
      |SELECT t.oid, ?::"char", ARRAY(SELECT a.attnum FROM unnest(?::text[]) WITH ORDINALITY k(name, i)
      |  JOIN pg_attribute a ON a.attrelid = t.oid AND a.attname = k.name ORDER BY k.i) FROM t""".stripMargin
}

/** A PostgreSQL connection `real` to `url`, with `n` segments; `retrieving` is the cursor of a retrieve connection. */
final class Session(real: Connection, url: String, info: Properties, n: Int, retrieving: Option[Cursor]) extends InvocationHandler {
  import Session._
  private val declared = mutable.Map.empty[String, Cursor]
  private val opened = mutable.Set.empty[String]

  def invoke(proxy: AnyRef, m: Method, args: Array[AnyRef]): AnyRef = m.getName match {
    case "prepareStatement" => prepare(args(0).asInstanceOf[String], sql => call(real, m, sql +: args.tail).asInstanceOf[PreparedStatement])
    case "equals" => Boolean.box(proxy eq args(0))
    case "hashCode" => Int.box(System.identityHashCode(proxy))
    case "commit" | "rollback" | "close" if args == null => try call(real, m, args) finally closeCursors()
    case _ => call(real, m, args)
  }

  /** Parallel retrieve cursors end with the transaction that declared them. */
  private def closeCursors(): Unit = { declared.values.foreach(c => Try(c.close())); declared.clear() }

  private def prepare(text: String, pass: String => PreparedStatement): PreparedStatement = {
    // gp_segment_id is computed here as a hash of ctid modulo the segment count, so a row's id
    // depends on its physical position. In Greenplum it names the segment that actually stores the
    // row.
    val sql = SegmentId.replaceAllIn(text, s"(abs(hashtext(ctid::text)::bigint) % $n)::int")
    sql match {
      case Retrieve(count, endpoint) if retrieving.isDefined => retrieve(retrieving.get, count, ident(endpoint), pass)
      case Declare(name, query) => special(pass(sql)) { _ =>
        if (declared.contains(ident(name))) throw new SQLException(s"""cursor "$name" already exists""", "42P03")
        val pid = real.unwrap(classOf[org.postgresql.PGConnection]).getBackendPID
        declared(ident(name)) = Cursors.declare(ident(name), query, url, info, n, pid.toString)
        0
      }
      case Close(name) if declared.contains(ident(name)) => special(pass(sql)) { _ => declared.remove(ident(name)).foreach(_.close()); 0 }
      case CreateExternal(kind, temp, name, columns, locations, format, options, encoding) =>
        val ext = External(name, "writable".equalsIgnoreCase(kind), Quoted.findAllMatchIn(locations).map(_.group(1)).toSeq, Format(format, options, encoding))
        special(pass(s"CREATE ${Option(temp).getOrElse("")}TABLE $name $columns")) { st =>
          val r = st.executeUpdate(); externals.put(ident(name), ext); r
        }
      case CreateDistributed(create, name, keys, other) => special(pass(create)) { st =>
        val r = st.executeUpdate(); distribute(name, keys, other); r
      }
      case Drop(ifExists, name, cascade) => special(pass(s"DROP TABLE ${Option(ifExists).getOrElse("")}$name${Option(cascade).getOrElse("")}")) { st =>
        val r = st.executeUpdate(); externals.remove(ident(name)); r
      }
      case Insert(target, rest) =>
        val into = Option(externals.get(ident(target))).filter(_.writable)
        lazy val from = From.findAllMatchIn(rest).map(m => externals.get(ident(m.group(1)))).find(e => e != null && !e.writable)
        if (into.isDefined) special(pass(sql)) { st => transfer(into.get) { val r = st.executeUpdate(); Gpfdist.push(real, into.get, n); r } }
        else if (from.isDefined) special(pass(sql)) { st => transfer(from.get) { Gpfdist.pull(real, from.get, n); st.executeUpdate() } }
        else pass(sql)
      case _ => pass(sql)
    }
  }

  /** Records in gp_distribution_policy how the new table is distributed. */
  private def distribute(table: String, keys: String, other: String): Unit = {
    val columns = Option(keys).toSeq.flatMap(_.split(",")).map(k => ident(k.trim.split("\\s+")(0))).filter(_.nonEmpty)
    update(real, RecordPolicy, table, if ("replicated".equalsIgnoreCase(other)) "r" else "p", real.createArrayOf("text", columns.toArray[AnyRef]))
  }

  /** Runs `body` in one transaction and leaves the external table `e` empty: Greenplum keeps no rows in it. */
  private def transfer(e: External)(body: => Int): Int = {
    val auto = real.getAutoCommit
    if (auto) real.setAutoCommit(false)
    try { val r = body; exec(real, s"DELETE FROM ${e.name}"); if (auto) real.commit(); r }
    catch { case t: Throwable => if (auto) Try(real.rollback()); throw t }
    finally if (auto) real.setAutoCommit(true)
  }

  /** `RETRIEVE count FROM ENDPOINT e`: the next rows of the endpoint's share, through a PostgreSQL cursor. */
  private def retrieve(c: Cursor, count: String, endpoint: String, pass: String => PreparedStatement): PreparedStatement = {
    val e = c.endpoints.find(_.name == endpoint).getOrElse(throw new SQLException(s"""endpoint "$endpoint" does not exist""", "34000"))
    val cursor = s"gp_standin_${e.token}"
    special(pass(s"FETCH FORWARD $count FROM $cursor")) { st =>
      if (opened.add(e.name))
        exec(real, s"DECLARE $cursor CURSOR WITH HOLD FOR SELECT ${c.columns} FROM ${c.table} WHERE ${e.share} ORDER BY gp_standin_rn")
      val rows = st.executeQuery()
      c.retrieved(e, if (count.equalsIgnoreCase("all")) Long.MaxValue else count.toLong)
      rows
    }
  }

  /** A statement whose execution is `act` on the real statement `st`; `act` answers an update count or rows. */
  private def special(st: PreparedStatement)(act: PreparedStatement => Any): PreparedStatement = {
    var count = -1
    var rows: ResultSet = null
    def run(): Boolean = {
      act(st) match { case r: ResultSet => rows = r; count = -1; case c: Int => rows = null; count = c }
      rows != null
    }
    proxy(classOf[PreparedStatement], (p, m, args) => (m.getName, args == null) match {
      case ("execute", true) => Boolean.box(run())
      case ("executeQuery", true) => if (run()) rows else throw new SQLException("the statement returns no rows")
      case ("executeUpdate", true) => run(); Int.box(count max 0)
      case ("executeLargeUpdate", true) => run(); Long.box(count max 0)
      case ("getUpdateCount", _) => Int.box(count)
      case ("getLargeUpdateCount", _) => Long.box(count)
      case ("getResultSet", _) => rows
      case ("getMoreResults", _) => count = -1; rows = null; java.lang.Boolean.FALSE
      case ("equals", _) => Boolean.box(p eq args(0))
      case ("hashCode", _) => Int.box(System.identityHashCode(p))
      case _ => call(st, m, args)
    })
  }
}
