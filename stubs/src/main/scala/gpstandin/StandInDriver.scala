// Stand-in for the Greenplum-compatible database (not part of the connector): a JDBC driver over
// PostgreSQL's that adds the Greenplum-only behaviour the connector relies on.
package gpstandin

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.security.SecureRandom
import java.sql.{Connection, Driver, DriverPropertyInfo}
import java.util.{HexFormat, Properties}
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/** The driver for `jdbc:postgresql:` URLs; name it by class, it does not register itself. */
class StandInDriver extends Driver {
  def connect(url: String, info: Properties): Connection =
    if (acceptsURL(url)) StandIn.connect(url, Option(info).getOrElse(new Properties)) else null
  def acceptsURL(url: String): Boolean = url != null && url.startsWith("jdbc:postgresql:")
  def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = StandIn.pg.getPropertyInfo(url, info)
  def getMajorVersion: Int = StandIn.pg.getMajorVersion
  def getMinorVersion: Int = StandIn.pg.getMinorVersion
  def jdbcCompliant: Boolean = false
  def getParentLogger: Logger = StandIn.pg.getParentLogger
}

/** What every connection of the JVM shares, and small helpers. */
object StandIn {
  val pg = new org.postgresql.Driver
  /** External tables by name (as PostgreSQL resolves it). */
  val externals = new ConcurrentHashMap[String, External]
  private val segmentCounts = new ConcurrentHashMap[String, Integer]
  private val random = new SecureRandom

  def connect(url: String, info: Properties): Connection = {
    val props = org.postgresql.Driver.parseURL(url, info)
    if (props == null) null
    else if (Option(props.getProperty("options")).exists(_.contains("gp_retrieve_conn=true"))) Cursors.attach(props)
    else Session(pg.connect(url, info), url, info, None)
  }

  /** The number of primary segments in the catalog of the database at `url`. */
  def segments(url: String, real: Connection): Int = segmentCounts.computeIfAbsent(url, _ =>
    Int.box(query(real, "SELECT count(*) FROM pg_catalog.gp_segment_configuration WHERE content >= 0 AND role = 'p'").toInt))

  def exec(c: Connection, sql: String): Unit = { val st = c.createStatement(); try st.execute(sql) finally st.close() }

  def query(c: Connection, sql: String): String = {
    val st = c.createStatement()
    try { val rs = st.executeQuery(sql); rs.next(); rs.getString(1) } finally st.close()
  }

  def update(c: Connection, sql: String, params: Any*): Int = {
    val st = c.prepareStatement(sql)
    try { params.zipWithIndex.foreach { case (p, i) => st.setObject(i + 1, p) }; st.executeUpdate() } finally st.close()
  }

  def hex(bytes: Int): String = { val b = new Array[Byte](bytes); random.nextBytes(b); HexFormat.of.formatHex(b) }

  /** A (qualified) name as PostgreSQL resolves it: quoted parts as they are, others in lower case. */
  def ident(name: String): String =
    """"([^"]*)"|[^."\s]+""".r.findAllMatchIn(name).map(m => Option(m.group(1)).getOrElse(m.matched.toLowerCase)).mkString(".")

  def copyOf(info: Properties): Properties = {
    val p = new Properties
    info.stringPropertyNames.forEach(k => p.setProperty(k, info.getProperty(k)))
    p
  }

  def proxy[T](cls: Class[T], handler: InvocationHandler): T =
    cls.cast(Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](cls), handler))

  def call(target: AnyRef, m: Method, args: Array[AnyRef]): AnyRef =
    try m.invoke(target, Option(args).getOrElse(Array.empty[AnyRef]): _*)
    catch { case e: InvocationTargetException => throw e.getCause }
}
