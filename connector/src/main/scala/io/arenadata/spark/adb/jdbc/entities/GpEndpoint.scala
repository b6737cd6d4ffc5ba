/*
 * Maps rows returned by gp_get_endpoints() onto GpEndpoint through scalikejdbc: the companion
 * names columns, gpe aliases queries, apply reads a row.
 */
package io.arenadata.spark.adb.jdbc.entities

import scalikejdbc._

final case class GpEndpoint(gpSegmentId: Int, authToken: String,
                            cursorName: String, sessionId: String,
                            hostname: String, port: Int,
                            username: String, endpointName: String)

object GpEndpoint extends SQLSyntaxSupport[GpEndpoint] {
  override val columns: Seq[String] = Seq("gp_segment_id", "auth_token",
    "cursorname", "sessionid", "hostname", "port", "username", "state", "endpointname")
  /**
   * The table name is a function call, so queries select from the rows it returns.
   */
  override val tableName: String = "gp_get_endpoints()"

  override val useSnakeCaseColumnName = false

  val gpe: QuerySQLSyntaxProvider[SQLSyntaxSupport[GpEndpoint], GpEndpoint] = GpEndpoint.syntax("gpe")

  /**
   * With snake-case conversion off, only these exact-match regexes rename fields; hostname, port
   * and username already match their columns.
   */
  override def nameConverters: Map[String, String] = Map(
    "^cursorName$" -> "cursorname",
    "^sessionId$" -> "sessionid",
    "^endpointName$" -> "endpointname",
    "^gpSegmentId$" -> "gp_segment_id",
    "^authToken$" -> "auth_token"
  )

  /**
   * Each field is read by result name, so rn must come from the query's alias.
   */
  def apply(rs: WrappedResultSet, rn: ResultName[GpEndpoint]): GpEndpoint = new GpEndpoint(
    gpSegmentId = rs.get(rn.gpSegmentId),
    authToken = rs.get(rn.authToken),
    cursorName = rs.get(rn.cursorName),
    sessionId = rs.get(rn.sessionId),
    hostname = rs.get(rn.hostname),
    port = rs.get(rn.port),
    username = rs.get(rn.username),
    endpointName = rs.get(rn.endpointName)
  )
}
