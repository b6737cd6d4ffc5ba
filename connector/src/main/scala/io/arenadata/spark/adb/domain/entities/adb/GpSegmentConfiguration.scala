/*
 * Maps rows of pg_catalog.gp_segment_configuration into an immutable case class through
 * scalikejdbc. The companion fixes the table, the schema and the column list, exposes a query
 * alias, and builds one instance for each result-set row.
 */
package io.arenadata.spark.adb.domain.entities.adb

import scalikejdbc._

/**
 * hostname, address and dataDir are Option, so a SQL NULL in those columns reads as None.
 */
final case class GpSegmentConfiguration(dbId: Int,
                                        content: Int,
                                        role: String,
                                        preferredRole: String,
                                        mode: String,
                                        status: String,
                                        port: Int,
                                        hostname: Option[String],
                                        address: Option[String],
                                        dataDir: Option[String])

object GpSegmentConfiguration extends SQLSyntaxSupport[GpSegmentConfiguration] {
  override val tableName: String = "gp_segment_configuration"
  override val schemaName: Option[String] = Some("pg_catalog")
  /**
   * Listing the columns here means scalikejdbc does not read table metadata to find them.
   */
  override val columns: Seq[String] = Seq("dbid", "content", "role", "preferred_role", "mode", "status", "port", "hostname", "address", "datadir")
  /**
   * Alias gsc: pass gsc.resultName to apply so that its field lookups match the aliased column
   * labels in the select.
   */
  val gsc: QuerySQLSyntaxProvider[SQLSyntaxSupport[GpSegmentConfiguration], GpSegmentConfiguration] = this.syntax("gsc")

  def apply(rs: WrappedResultSet, rn: ResultName[GpSegmentConfiguration]): GpSegmentConfiguration =
    new GpSegmentConfiguration(
      dbId = rs.get(rn.field("dbId")),
      content = rs.get(rn.field("content")),
      role = rs.get(rn.field("role")),
      preferredRole = rs.get(rn.field("preferredRole")),
      mode = rs.get(rn.field("mode")),
      status = rs.get(rn.field("status")),
      port = rs.get(rn.field("port")),
      hostname = rs.get(rn.field("hostname")),
      address = rs.get(rn.field("address")),
      dataDir = rs.get(rn.field("dataDir"))
    )
}
