/*
 * Maps the information_schema.columns view for scalikejdbc queries: the companion supplies the
 * schema-qualified view name, the snake_case column list and the query alias isc, through which
 * the camelCase field names resolve to the listed columns.
 */
package io.arenadata.spark.adb.domain.entities.adb

import scalikejdbc.SQLSyntaxSupport

final case class InformationSchemaColumn(tableSchema: String,
                                         tableName: String,
                                         columnName: String,
                                         ordinalPosition: Int,
                                         dataType: String,
                                         characterMaximumLength: Option[Int],
                                         numericPrecision: Option[Int],
                                         numericScale: Option[Int],
                                         datetimePrecision: Option[Int])

object InformationSchemaColumn extends SQLSyntaxSupport[InformationSchemaColumn] {
  override val tableName = "columns"
  override val schemaName: Option[String] = Some("information_schema")
  override val columns = Seq("table_schema", "table_name", "column_name", "ordinal_position", "data_type",
    "character_maximum_length", "numeric_precision", "numeric_scale", "datetime_precision")

  val isc: scalikejdbc.QuerySQLSyntaxProvider[scalikejdbc.SQLSyntaxSupport[InformationSchemaColumn], InformationSchemaColumn] = syntax("isc")
}
