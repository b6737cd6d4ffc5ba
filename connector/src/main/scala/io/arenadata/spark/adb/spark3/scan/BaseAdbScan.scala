/*
 * Describes a scan over one ADB table for Spark and plans how it is read. At construction it
 * counts the active primary segments and builds one SQL query from the pruned schema and the
 * pushed predicates, limit, offset, aggregates and group-by columns. Row estimates and the row
 * count for empty-schema reads both run on copies of that query. Subclasses decide the partitions
 * when columns are read. The class serves as its own Batch.
 */
package io.arenadata.spark.adb.spark3.scan

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.dialect.AdbSqlQueryBuilder
import io.arenadata.spark.adb.spark3.partition.AdbCountInputPartition
import io.arenadata.spark.adb.spark3.reader.AdbPartitionReaderFactory
import io.arenadata.spark.adb.spark3.statistic.AdbStatistic
import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.expressions.filter.Predicate
import org.apache.spark.sql.connector.read._
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.SparkSession

import java.util.OptionalLong

abstract class BaseAdbScan(schema: StructType,
                           jdbcService: JdbcService,
                           genericConnectorOptions: GenericConnectorOptions,
                           filters: Seq[Predicate],
                           pushedLimit: Int,
                           pushedOffset: Int,
                           pushedAggregates: Array[String],
                           pushedGroupBys: Array[String]) extends Scan
  with Batch
  with SupportsReportStatistics
  with Logging {

  /**
   * Runs a JDBC call when the scan is constructed. Its value feeds the zero check in
   * planInputPartitions and the divisor in the count split.
   */
  protected val segmentCnt: Int = jdbcService.getAdbActivePrimarySegments.length
  protected val sourceTable: AdbTableIdentifier = AdbTableIdentifier(
    schemaName = genericConnectorOptions.adbDbSchemaName.value,
    tableName = genericConnectorOptions.adbDbTableName.value
  )
  /**
   * Built once per scan and reused by estimateStatistics and planCountInputPartitions, which both
   * pass a copy of it.
   */
  protected val sqlQueryBuilder: AdbSqlQueryBuilder = {
    // Without pushed aggregates all schema columns are selected
    val selectColumnExpressions = pushedAggregates match {
      case Array() => schema.map(s => s.name).toArray
      case _ => pushedAggregates
    }

    AdbSqlQueryBuilder()
      .select(selectColumnExpressions)
      .from(sourceTable.toString)
      .withPredicates(filters)
      .withLimit(pushedLimit)
      .withOffset(pushedOffset)
      .withGroupByColumns(pushedGroupBys)
  }

  override def readSchema(): StructType = schema

  /**
   * The scan also implements Batch, so it returns itself.
   */
  override def toBatch(): Batch = this

  override def createReaderFactory(): PartitionReaderFactory = {
    new AdbPartitionReaderFactory()
  }

  override def estimateStatistics(): Statistics = {
    jdbcService.getPlanRowsFromQueryPlan(sourceTable, sqlQueryBuilder = sqlQueryBuilder.copy()) match {
      // Size in bytes is the schema's default row size times the planned rows, e.g. 16 × 100 =
      // 1600.
      case Some(x) => new AdbStatistic(OptionalLong.of(readSchema().defaultSize * x), OptionalLong.of(x))
      case None => new AdbStatistic(OptionalLong.empty(), OptionalLong.empty())
    }
  }

  override def planInputPartitions(): Array[InputPartition] = {
    // Without this check the count split below would divide by zero.
    if (segmentCnt == 0)
      throw new RuntimeException("Cannot find adb active primary segments")

    readSchema() match {
      // An empty schema means no columns are read, so only row counts are planned.
      case empty if empty.isEmpty => planCountInputPartitions()
      case _ => planNonEmptySchemaPartitions()
    }
  }

  def planNonEmptySchemaPartitions(): Array[InputPartition]

  override def description(): String = {
    val groupByColumnsLength = pushedGroupBys.length
    // Reports the first pushedGroupBys.length entries of pushedAggregates as group-by and the
    // remaining entries as aggregates.
    super.description() + ", prunedSchema: " + seqToString(schema) +
      ", PushedPredicates: " + seqToString(filters) +
      ", PushedAggregates: " + seqToString(pushedAggregates.drop(groupByColumnsLength)) +
      ", PushedGroupBy: " + seqToString(pushedAggregates.take(groupByColumnsLength)) +
      ", PushedLimit: " + toStringIfDefined(pushedLimit) +
      ", PushedOffset: " + toStringIfDefined(pushedOffset)
  }

  protected def seqToString(seq: Seq[Any]): String = seq.mkString("[", ", ", "]")

  private def toStringIfDefined(numericVal: Int): String = {
    // Zero or negative gives an empty string, e.g. 10 → "10" and 0 → "".
    Option(numericVal).filter(_ > 0).map(_.toString).getOrElse("")
  }

  // One partition per segment with an equal share of rows, plus one holding the remainder
  private def planCountInputPartitions(): Array[InputPartition] = {
    val count = jdbcService.getCount(sourceTable, sqlQueryBuilder.copy())
    // For example, count 10 over 3 segments gives three partitions of 3 and a last one of 1. That
    // makes segmentCnt + 1 partitions, and the last may hold 0.
    val numPerSegment = count / segmentCnt
    val numLastSegment = count % segmentCnt

    val inputPartitionList: scala.collection.mutable.ArrayBuffer[InputPartition] =
      scala.collection.mutable.ArrayBuffer.empty[InputPartition]
    for (_ <- 0 until segmentCnt) inputPartitionList.addOne(AdbCountInputPartition(numPerSegment))
    inputPartitionList.addOne(AdbCountInputPartition(numLastSegment))

    inputPartitionList.toArray
  }

  override def columnarSupportMode(): Scan.ColumnarSupportMode = Scan.ColumnarSupportMode.UNSUPPORTED
}

object BaseAdbScan {
  /**
   * Evaluated on first access to the object; it gets or creates the SparkSession.
   */
  val applicationId: String = SparkSession.builder().getOrCreate().sparkContext.applicationId
}
