/*
 * Maps rows of the information_schema.tables view onto a Scala case class through scalikejdbc. The
 * companion object supplies the schema-qualified table name, the snake_case column list and a
 * query alias. Queries select through that alias, and apply reads each row with the matching
 * ResultName, turning the camelCase field names back into the listed columns.
 */
package io.arenadata.spark.adb.domain.entities.adb

import scalikejdbc.{ResultName, SQLSyntaxSupport, WrappedResultSet}

/**
 * The first four fields are plain String and the rest are Option, so only the Option fields allow
 * SQL NULL when a row is read.
 */
final case class InformationSchemaTable(tableCatalog: String,
                                        tableSchema: String,
                                        tableName: String,
                                        tableType: String,
                                        selfReferencingColumnName: Option[String],
                                        referenceGeneration: Option[String],
                                        userDefinedTypeCatalog: Option[String],
                                        userDefinedTypeSchema: Option[String],
                                        userDefinedTypeName: Option[String],
                                        isInsertableInto: Option[String],
                                        isTyped: Option[String],
                                        commitAction: Option[String])

object InformationSchemaTable extends SQLSyntaxSupport[InformationSchemaTable] {
  override val tableName = "tables"
  override val schemaName: Option[String] = Some("information_schema")
  /**
   * Every field that apply reads must have its snake_case form here, or the lookup through
   * rn.field fails.
   */
  override val columns = Seq("table_catalog", "table_schema", "table_name", "table_type", "self_referencing_column_name",
    "reference_generation", "user_defined_type_catalog", "user_defined_type_schema", "user_defined_type_name",
    "is_insertable_into", "is_typed", "commit_action")
  /**
   * Alias "ist" qualifies columns in generated SQL; its resultName is what apply expects as rn.
   */
  val ist: scalikejdbc.QuerySQLSyntaxProvider[scalikejdbc.SQLSyntaxSupport[InformationSchemaTable], InformationSchemaTable] = syntax("ist")

  /**
   * Each rs.get takes its target type from the constructor parameter, so a NULL in an Option
   * column becomes None.
   */
  def apply(rs: WrappedResultSet, rn: ResultName[InformationSchemaTable]): InformationSchemaTable = new InformationSchemaTable(
    rs.get(rn.field("tableCatalog")),
    rs.get(rn.field("tableSchema")),
    rs.get(rn.field("tableName")),
    rs.get(rn.field("tableType")),
    rs.get(rn.field("selfReferencingColumnName")),
    rs.get(rn.field("referenceGeneration")),
    rs.get(rn.field("userDefinedTypeCatalog")),
    rs.get(rn.field("userDefinedTypeSchema")),
    rs.get(rn.field("userDefinedTypeName")),
    rs.get(rn.field("isInsertableInto")),
    rs.get(rn.field("isTyped")),
    rs.get(rn.field("commitAction"))
  )
}
