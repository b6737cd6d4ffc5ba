/*
 * Builds one SELECT statement from parts set by chained calls, each of which changes this instance
 * and returns it. The setters ignore empty input, so an earlier value stays in place. Filters
 * collect in a shared buffer and are joined with AND. A source table or subquery must be set
 * before build is called.
 */
package io.arenadata.spark.adb.spark3.dialect

import org.apache.spark.sql.connector.expressions.filter.Predicate

import scala.collection.mutable

case class AdbSqlQueryBuilder(protected var fromClause: String = null,
                              protected var columnList: String = "*",
                              protected var groupByClause: String = "",
                              protected var orderByClause: String = "",
                              protected val filters: mutable.Buffer[String] = mutable.ArrayBuffer(),
                              protected var limit: Int = -1,
                              protected var offset: Int = -1) {

  /**
   * An empty name leaves the earlier source unchanged, so build's null check still fails if
   * nothing was set.
   */
  def from(fromTable: String): AdbSqlQueryBuilder = {
    if (fromTable.nonEmpty) this.fromClause = fromTable
    this
  }

  def fromSubQuery(subquery: String, alias: String = "spark_internal"): AdbSqlQueryBuilder = {
    // For example, "SELECT 1" becomes "(SELECT 1) AS spark_internal".
    if (subquery.nonEmpty) this.fromClause = s"($subquery) AS $alias"
    this
  }

  def select(columns: List[String]): AdbSqlQueryBuilder = {
    if (columns.nonEmpty) this.columnList = columns.mkString(",")
    this
  }

  def select(columns: String*): AdbSqlQueryBuilder = select(columns.toList)

  def select(columns: Array[String]): AdbSqlQueryBuilder = select(columns.toList)

  def selectWithAliases(columnsWithAliases: (String, String)*): AdbSqlQueryBuilder = {
    val fields = columnsWithAliases.map {
      case (name, alias) => s"$name AS $alias"
    }.toList
    select(fields)
    this
  }

  /**
   * Predicates for which compileExpression yields nothing are skipped. Each kept predicate is
   * wrapped in parentheses so an inner OR cannot bind across the AND joins.
   */
  def withPredicates(predicates: Seq[Predicate]): AdbSqlQueryBuilder = {
    predicates
      .flatMap(AdbDialect.compileExpression)
      .foreach(p => this.filters += s"($p)")
    this
  }

  /**
   * Empty strings are dropped, so they never produce an empty "()" condition.
   */
  def withCompiledPredicates(compiledPredicates: String*): AdbSqlQueryBuilder = {
    compiledPredicates
      .filter(p => p.nonEmpty)
      .foreach(p => this.filters += s"($p)")
    this
  }

  def withGroupByColumns(groupByColumns: Array[String]): AdbSqlQueryBuilder = {
    if (groupByColumns.nonEmpty) this.groupByClause = s"GROUP BY ${groupByColumns.mkString(", ")}"
    this
  }

  def withSortOrders(sortOrders: Array[String]): AdbSqlQueryBuilder = {
    if (sortOrders.nonEmpty) this.orderByClause = s" ORDER BY ${sortOrders.mkString(", ")}"
    this
  }

  def withLimit(limit: Int): AdbSqlQueryBuilder = {
    this.limit = limit
    this
  }

  def withOffset(offset: Int): AdbSqlQueryBuilder = {
    this.offset = offset
    this
  }

  def build(): String = {
    // Throws IllegalArgumentException when neither from nor fromSubQuery set a source.
    require(this.fromClause != null, "srcTable or subQuery shouldn't be null")
    val limitClause = AdbDialect.getLimitClause(limit)
    val offsetClause = AdbDialect.getOffsetClause(offset)
    // For example, the filters "(a > 1)" and "(b = 2)" give "WHERE (a > 1) AND (b = 2)".
    val whereClause = if (filters.nonEmpty) filters.mkString("WHERE ", " AND ", "") else ""
    s"""
       |SELECT $columnList
       |FROM $fromClause
       |$whereClause
       |$groupByClause
       |$orderByClause
       |$limitClause $offsetClause
       |""".stripMargin
  }
}
