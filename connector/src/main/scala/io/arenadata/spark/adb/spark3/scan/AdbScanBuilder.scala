/*
 * Records which parts of a Spark read against an ADB table can run in the database, then builds
 * the matching scan. Spark calls the push methods first, and they update mutable fields: schema,
 * predicates, limit, offset, aggregates, group-bys and sort orders. build then reads those fields.
 * Predicates, aggregates, group-bys and sort orders are kept only when AdbDialect compiles every
 * expression given. Read mode and partition count decide whether pushed work is only partial,
 * which limits offset, top-N and complete aggregate pushdown.
 */
package io.arenadata.spark.adb.spark3.scan

import io.arenadata.spark.adb.cursor.AdbParallelCursorManagerImpl
import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, ReadConnectorOptions, ReadMode}
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.expressions.aggregate.Aggregation
import org.apache.spark.sql.connector.expressions.filter.Predicate
import org.apache.spark.sql.connector.expressions.{NamedReference, SortOrder}
import org.apache.spark.sql.connector.read._
import org.apache.spark.sql.types.StructType

import scala.util.control.NonFatal

class AdbScanBuilder(schema: StructType,
                     jdbcService: JdbcService,
                     genericConnectorOptions: GenericConnectorOptions,
                     readConnectorOptions: ReadConnectorOptions
                    ) extends SupportsPushDownV2Filters
  with SupportsPushDownRequiredColumns
  with SupportsPushDownLimit
  with SupportsPushDownAggregates
  with SupportsPushDownOffset
  with SupportsPushDownTopN
  with Logging {
  private var pushedPredicate = Array.empty[Predicate]
  private var finalSchema = schema
  /**
   * A value of -1 means nothing was pushed, and pushOffset's shrink step skips it.
   */
  private var pushedLimit: Int = -1
  private var pushedOffset: Int = -1
  private var pushedAggregateList: Array[String] = Array()
  private var pushedGroupBys: Array[String] = Array()
  private var pushedSortOrders: Array[String] = Array()

  /**
   * Only the parallel-cursor scan receives pushedSortOrders, which pushTopN records only in that
   * mode.
   */
  override def build(): Scan = {
    readConnectorOptions.readMode.value match {
      case ReadMode.GPFDIST =>
        new AdbGpfdistScan(finalSchema,
          jdbcService,
          genericConnectorOptions,
          readConnectorOptions,
          pushedPredicate,
          pushedLimit,
          pushedOffset,
          pushedAggregateList,
          pushedGroupBys
        )
      case _ =>
        // Any read mode other than GPFDIST falls through to the parallel-cursor scan.
        new AdbParallelCursorScan(finalSchema,
          jdbcService,
          AdbParallelCursorManagerImpl(BaseAdbScan.applicationId, jdbcService.context),
          genericConnectorOptions,
          readConnectorOptions,
          pushedPredicate,
          pushedLimit,
          pushedOffset,
          pushedAggregateList,
          pushedGroupBys,
          pushedSortOrders
        )
    }
  }

  override def pruneColumns(requiredSchema: StructType): Unit = finalSchema = requiredSchema

  override def pushPredicates(predicates: Array[Predicate]): Array[Predicate] = {
    // Predicates AdbDialect cannot compile are returned so that Spark still applies them after the
    // scan.
    val (pushed, unSupported) = predicates
      .partition(predicate => AdbDialect.compileExpression(predicate).isDefined)
    pushedPredicate = pushed
    unSupported
  }

  override def pushedPredicates(): Array[Predicate] = pushedPredicate

  override def pushLimit(limit: Int): Boolean = {
    pushedLimit = limit
    true
  }

  override def pushOffset(offset: Int): Boolean = {
    // Offset is refused when pushdown is partial. Otherwise, for example, limit 10 with offset 3
    // leaves pushedLimit at 7.
    if (isPartiallyPushed) false
    else {
      // the pushed limit includes the skipped rows, so shrink it by the offset
      if (pushedLimit > 0) {
        pushedLimit -= offset
      }
      pushedOffset = offset
      true
    }
  }

  override def isPartiallyPushed(): Boolean = {
    // This is true outside parallel-cursor mode whenever more than one partition may be read.
    !isParallelCursorMode && hasMultiplePartitions
  }

  private def hasMultiplePartitions: Boolean = {
    // An absent partition count also counts as multiple, because forall on an empty value is true.
    // A count of 1 gives false.
    readConnectorOptions.adbPartitionsCount.value.forall(_ > 1)
  }

  private def isParallelCursorMode: Boolean = {
    readConnectorOptions.readMode.value == ReadMode.PARALLEL_CURSOR
  }

  override def pushAggregation(aggregation: Aggregation): Boolean = {
    val compiledAggregations = aggregation.aggregateExpressions
      .flatMap(AdbDialect.compileExpression)
    // A single uncompilable aggregate rejects the whole aggregation and leaves every field
    // unchanged.
    if (compiledAggregations.length != aggregation.aggregateExpressions.length) return false

    val compiledGroupBys = aggregation.groupByExpressions.flatMap(AdbDialect.compileExpression)
    if (compiledGroupBys.length != aggregation.groupByExpressions().length) return false

    try {
      // The pruned schema is replaced by the schema of the aggregate query. If this throws, no
      // pushed field is changed.
      finalSchema = jdbcService.extractSchemaFromAggQuery(
        genericConnectorOptions.adbDbTableName.value,
        compiledGroupBys,
        compiledAggregations
      )
      // Group-by columns come before aggregates, the same order passed to
      // extractSchemaFromAggQuery.
      pushedAggregateList = compiledGroupBys ++ compiledAggregations
      pushedGroupBys = compiledGroupBys
      true
    } catch {
      case NonFatal(e) =>
        logError("Failed to push down aggregation to ADB", e)
        false
    }
  }

  override def supportCompletePushDown(aggregation: Aggregation): Boolean = {
    // This is lazy so that index 0 is read only after the condition below has checked there is
    // exactly one group-by expression.
    lazy val groupByFields = aggregation.groupByExpressions()(0) match {
      case reference: NamedReference => reference.fieldNames()
      case _ => Array.empty[String]
    }
    // Under partial pushdown, support is complete only when grouping on one field equal, ignoring
    // case, to the configured partition column.
    if (isPartiallyPushed && aggregation.groupByExpressions().length == 1 && groupByFields.length == 1 &&
      readConnectorOptions.adbTablePartitionColumnName.value
        .exists(_.equalsIgnoreCase(groupByFields(0)))) true
    else !isPartiallyPushed
  }

  override def pushTopN(orders: Array[SortOrder], limit: Int): Boolean = {
    // Top-N is pushed only in parallel-cursor mode. It overwrites any earlier pushed limit.
    if (!isParallelCursorMode) false
    else {
      val compiledOrders = orders.flatMap(AdbDialect.compileExpression)
      if (orders.length != compiledOrders.length) false
      else {
        pushedLimit = limit
        pushedSortOrders = compiledOrders
        true
      }
    }
  }

}
