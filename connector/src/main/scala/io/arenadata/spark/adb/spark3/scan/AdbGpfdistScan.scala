/*
 * Plans gpfdist reads by choosing one partitioner when the scan is built and then turning each
 * generated range into an `AdbGpfdistPartition`. Choosing the partitioner already queries the
 * database through `jdbcService`, either for column bounds or for distinct values, and these
 * queries are narrowed by the pushed filters, limit and offset. Planning then adds the source
 * table's distribution columns and a map from column name to database type. Every planned
 * partition carries a copy of the same metadata and its own copy of the query builder.
 */
package io.arenadata.spark.adb.spark3.scan

import io.arenadata.spark.adb.domain.entities.adb.AdbTableColumnBounds
import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, ReadConnectorOptions}
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.dialect.{AdbDialect, AdbSqlQueryBuilder}
import io.arenadata.spark.adb.spark3.partition.AdbGpfdistPartition
import io.arenadata.spark.adb.spark3.partitioning.{AdbPartition, AdbPartitioner}
import io.arenadata.spark.adb.spark3.partitioning.impl._
import io.arenadata.spark.adb.spark3.scan.BaseAdbScan.applicationId
import org.apache.spark.sql.connector.expressions.filter.Predicate
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.types._

import scala.util.Try

class AdbGpfdistScan(schema: StructType,
                     jdbcService: JdbcService,
                     genericConnectorOptions: GenericConnectorOptions,
                     readConnectorOptions: ReadConnectorOptions,
                     filters: Seq[Predicate],
                     pushedLimit: Int = -1,
                     pushedOffset: Int = -1,
                     pushedAggregates: Array[String] = Array(),
                     pushedGroupBys: Array[String] = Array())
  extends BaseAdbScan(
    schema = schema,
    jdbcService = jdbcService,
    genericConnectorOptions = genericConnectorOptions,
    filters = filters,
    pushedLimit = pushedLimit,
    pushedOffset = pushedOffset,
    pushedAggregates = pushedAggregates,
    pushedGroupBys = pushedGroupBys
  ) {

  private val partitionCnt = readConnectorOptions.adbPartitionsCount.value
  /**
   * This builder holds only the filters, limit and offset, so bounds and distinct-value queries
   * see the same rows the read will see. Each query gets its own `copy()`.
   */
  private val partialSqlQueryBuilder: AdbSqlQueryBuilder = AdbSqlQueryBuilder()
      .withPredicates(filters)
      .withLimit(pushedLimit)
      .withOffset(pushedOffset)
  /**
   * No column and no count gives one partition per segment. No column with a count gives hashed
   * row-location ranges. A column without a count gives one partition per distinct value. A column
   * with a count gives numeric or date/time ranges.
   */
  private val partitioner: AdbPartitioner = readConnectorOptions.adbTablePartitionColumnName.value match {
    case None =>
      partitionCnt match {
        case None => AdbSegmentIdColumnPartitioner(segmentCnt)
        case Some(count) => {
          // Without a partition column, rows are hashed by segment id and physical row location
          val defaultHashKey: String = "gp_segment_id::text || '_' || (ctid::text::point)[0]::text || '_' || (ctid::text::point)[1]::text"
          // A configured hash function replaces the default expression. By default the first 16
          // hex digits of the key's md5 are read as a signed 64-bit bigint, which gives the range
          // the long partitioner splits.
          val partitionColumnHash: String = readConnectorOptions.adbTablePartitionColumnHashFunction
            .value.getOrElse("('x'||substr(md5(" + defaultHashKey + "),1,16))::bit(64)::bigint")
          // The hash expression itself is passed as `columnName`, so the bounds are the minimum
          // and maximum of the computed hash, not of a stored column.
          val partitionColumnBounds: AdbTableColumnBounds = jdbcService.getColumnBounds(
            tableName = sourceTable,
            columnName = partitionColumnHash,
            partialSqlQueryBuilder.copy()
          )
          AdbLongHashPartitioner(partitionColumnHash, partitionColumnBounds, count)
        }
    }
    case Some(x) =>
      // The column is looked up in the read schema first. If that lookup throws, the source
      // table's metadata is fetched and its first field is used.
      val partitionColumn: StructField = Try(AdbDialect.getColumn(x, this.schema)).toOption match {
        case Some(field) => field
        case None => jdbcService.getSparkColumnMetadata(sourceTable, x).fields(0);
      }

      partitionCnt match {
        case None =>
          val columnValues = jdbcService.getColumnDistinctValues(sourceTable, x,
            partialSqlQueryBuilder.copy())
          AdbDistinctColumnValuesPartitioner(partitionColumn, columnValues)
        case Some(count) =>
          val partitionColumnBounds: AdbTableColumnBounds = jdbcService.getColumnBounds(
            tableName = sourceTable,
            columnName = partitionColumn.name,
            partialSqlQueryBuilder.copy()
          )
          partitionColumn.dataType match {
            case _: NumericType => AdbNumericColumnPartitioner(partitionColumn, partitionColumnBounds, count)
            case _: DateType | TimestampType => AdbDateTimeColumnPartitioner(partitionColumn, partitionColumnBounds, count)
            // Any other type, such as a string column with a partition count, fails while the scan
            // is being built.
            case other => throw new RuntimeException(s"Partition column type should be numeric, ${DateType.catalogString} or" +
              s" ${TimestampType.catalogString}, but ${other.catalogString} found.")
          }
      }
  }

  override def planNonEmptySchemaPartitions(): Array[InputPartition] = {
    val partitions: Array[AdbPartition] = partitioner.generatePartitions()
    val targetTableDistribution: List[String] = getTargetTableDistribution
    val tableMeta = getColumnsMetadata
    partitions.map(part => AdbGpfdistPartition(
      genericConnectorOptions = genericConnectorOptions,
      schema = readSchema(),
      applicationId = applicationId,
      baseQueryBuilder = sqlQueryBuilder.copy(),
      targetTableDistribution = targetTableDistribution,
      sourceTableMetadata = tableMeta,
      partition = part
    ))
  }

  /**
   * Schema fields that the source table lacks, such as computed aggregate outputs, get their
   * database type from the dialect. A Spark type with no JDBC mapping throws.
   */
  private def getColumnsMetadata: Map[String, String] = {
    val srcTableMeta = jdbcService.getAdbTableMetadata(sourceTable)
    val constructedFieldsMeta = schema
      .filter(field => !srcTableMeta.contains(field.name))
      .map { field =>
        val fieldType = AdbDialect.getJDBCType(field.dataType)
          .map(_.databaseTypeDefinition)
          .getOrElse(throw new RuntimeException(s"Cannot convert spark ${field.dataType.typeName} type"))
        field.name -> fieldType
      }
      .toMap

    // Only a non-null, empty aggregate array returns the bare source metadata. Otherwise the
    // constructed entries are added, and they never collide with it because they were filtered to
    // names missing from the source table.
    if (pushedAggregates != null && pushedAggregates.isEmpty) {
      srcTableMeta
    } else {
      srcTableMeta ++ constructedFieldsMeta
    }
  }

  private def getTargetTableDistribution: List[String] = {
    jdbcService.getDistributionColumns(sourceTable) match {
      // The check ignores case. Distribution `(ID)` with read schema `id, name` is kept as `ID`.
      // Distribution `(id, region)` with read schema `id` becomes `List()`.
      case Some(x) => if (x.map(_.toLowerCase()).forall(readSchema().fields.map(_.name.toLowerCase()).contains)) x else List()
      case None => List()
    }
  }

}
