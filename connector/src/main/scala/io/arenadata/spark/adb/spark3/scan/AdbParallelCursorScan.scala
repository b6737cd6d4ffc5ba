/*
 * Plans Spark input partitions that read a pushed-down query through a parallel cursor. On first
 * use during planning, the query is built once, a cursor is opened for it and its endpoints are
 * fetched. Each endpoint becomes one partition. If only the coordinator answers, the cursor is
 * closed and a single JDBC partition runs the same query instead. Any non-fatal planning error
 * closes the cursor before it is rethrown.
 */
package io.arenadata.spark.adb.spark3.scan

import io.arenadata.spark.adb.cursor.AdbParallelCursorManager
import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, ReadConnectorOptions}
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.jdbc.entities.GpEndpoint
import io.arenadata.spark.adb.spark3.partition.{AdbJdbcPartition, AdbParallelCursorPartition}
import org.apache.spark.sql.connector.expressions.filter.Predicate
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.types.StructType

import scala.util.Try
import scala.util.control.NonFatal

class AdbParallelCursorScan(schema: StructType,
                            jdbcService: JdbcService,
                            cursorManager: AdbParallelCursorManager,
                            genericConnectorOptions: GenericConnectorOptions,
                            readConnectorOptions: ReadConnectorOptions,
                            filters: Seq[Predicate],
                            pushedLimit: Int = -1,
                            pushedOffset: Int = -1,
                            pushedAggregates: Array[String] = Array.empty,
                            pushedGroupBys: Array[String] = Array.empty,
                            pushedSortOrders: Array[String] = Array.empty)
  extends BaseAdbScan(schema, jdbcService, genericConnectorOptions, filters,
    pushedLimit, pushedOffset, pushedAggregates, pushedGroupBys) {

  // Sort orders must be set in the constructor, before the lazy sqlQuery first calls build(), or
  // the ordering would be missing from the query.
  sqlQueryBuilder.withSortOrders(pushedSortOrders)

  private lazy val sqlQuery = sqlQueryBuilder.build()

  // A failed creation is kept, so reading the cursor id again rethrows it rather than creating again
  private lazy val cursorCreation = Try(cursorManager.createCursor(sqlQuery))

  private lazy val cursorId = cursorCreation.get

  private lazy val cursorEndpoints = cursorManager.getCursorEndpoints(cursorId)

  override def planNonEmptySchemaPartitions(): Array[InputPartition] = {
    try {
      if (cursorEndpoints.isEmpty) {
        throw new RuntimeException("Cannot find active cursor endpoints")
      }

      if (isCoordinatorOnlyEndpoint(cursorEndpoints)) {
        logWarning(
          s"Parallel cursor $cursorId returned only coordinator endpoint ${cursorEndpoints.head.endpointName}; falling back to JDBC read")
        // The cursor is closed at once because no partition reads from it on this fallback path.
        cursorManager.closeCursor(cursorId)
        return Array[InputPartition](AdbJdbcPartition(genericConnectorOptions, schema, sqlQuery))
      }

      // On success the scan does not close the cursor itself; the manager closes it once the
      // endpoints have delivered their data.
      cursorManager.closeCursorWhenDataRetrieved(cursorId)

      val databaseName = jdbcService.getDatabaseName

      // One partition per endpoint, so three segment endpoints give three partitions that share
      // the batch size and database name.
      cursorEndpoints.map { e =>
        AdbParallelCursorPartition(
          genericConnectorOptions,
          schema,
          e,
          readConnectorOptions.cursorRetrieveBatchSize.value,
          databaseName)
      }.toArray[InputPartition]
    } catch {
      // Only non-fatal errors, including the empty-endpoint exception above, trigger cursor
      // cleanup; fatal errors pass through untouched.
      case e: Throwable if NonFatal.apply(e) =>
        throw alsoCloseCursor(e)
    }
  }

  override def description(): String = {
    super.description() +
      ", PushedOrder: " + seqToString(pushedSortOrders)
  }

  // Closes the cursor, if one was created, and hands back the original exception; close failures
  // are only logged
  private def alsoCloseCursor(exception: Throwable): Throwable = {
    cursorCreation.foreach { cursorId =>
      try {
        cursorManager.closeCursor(cursorId)
      } catch {
        // Swallowing the close failure keeps the planning error as the one the caller sees.
        case closeException: Throwable if NonFatal.apply(closeException) =>
          logError(s"Error closing cursor $cursorId", closeException)
      }
    }
    exception
  }

  // A single endpoint with segment id -1 is the coordinator itself
  private def isCoordinatorOnlyEndpoint(endpoints: Seq[GpEndpoint]): Boolean = {
    endpoints.size == 1 && endpoints.head.gpSegmentId == -1
  }

}
