/*
 * Maps rows of the pg_catalog.pg_settings view to a Scala case class and gives its companion the
 * scalikejdbc table metadata that query builders read. Columns that can be SQL NULL are held as
 * Option fields, so NULL arrives as None. Queries are meant to combine the fixed column list with
 * the pgs alias.
 */
package io.arenadata.spark.adb.jdbc.entities

import scalikejdbc._

/**
 * Структура системного каталога pg_settings
 */
final case class PgSetting(name: String,
                           setting: String,
                           unit: Option[String],
                           category: String,
                           short_desc: String,
                           extra_desc: Option[String],
                           context: String,
                           vartype: String,
                           source: String,
                           min_val: Option[Long],
                           max_val: Option[Long],
                           enumvals: String,
                           boot_val: String,
                           reset_val: String,
                           sourcefile: Option[String],
                           sourceline: Option[String])

/**
 * The table name and schema together give the qualified name pg_catalog.pg_settings, so the view
 * is found whatever the connection's search path is.
 */
object PgSetting extends SQLSyntaxSupport[PgSetting] {
  override val tableName: String = "pg_settings"
  override val schemaName: Option[String] = Some("pg_catalog")

  /**
   * With this fixed list, scalikejdbc takes column names from here rather than from the
   * connection's metadata, so only these names can be referenced through the syntax provider.
   */
  override val columns: Seq[String] = Seq(
    "name",
    "setting",
    "unit",
    "category",
    "short_desc",
    "extra_desc",
    "context",
    "vartype",
    "source",
    "min_val",
    "max_val",
    "enumvals",
    "boot_val",
    "reset_val",
    "sourcefile",
    "sourceline"
  )

  /**
   * Every fragment built through this provider qualifies its columns with pgs, so the FROM clause
   * must use this same provider to bind that alias.
   */
  val pgs: QuerySQLSyntaxProvider[SQLSyntaxSupport[PgSetting], PgSetting] = syntax("pgs")

  def apply(rs: WrappedResultSet, rn: ResultName[PgSetting]): PgSetting = new PgSetting(
    rs.get[String](rn.field("name")),
    rs.get[String](rn.field("setting")),
    rs.get[Option[String]](rn.field("unit")),
    rs.get[String](rn.field("category")),
    rs.get[String](rn.field("short_desc")),
    rs.get[Option[String]](rn.field("extra_desc")),
    rs.get[String](rn.field("context")),
    rs.get[String](rn.field("vartype")),
    rs.get[String](rn.field("source")),
    rs.get[Option[Long]](rn.field("min_val")),
    rs.get[Option[Long]](rn.field("max_val")),
    rs.get[String](rn.field("enumvals")),
    rs.get[String](rn.field("boot_val")),
    rs.get[String](rn.field("reset_val")),
    rs.get[Option[String]](rn.field("sourcefile")),
    rs.get[Option[String]](rn.field("sourceline"))
  )
}
