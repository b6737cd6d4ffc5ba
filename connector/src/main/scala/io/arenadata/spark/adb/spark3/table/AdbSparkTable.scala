/*
 * Presents one database table to Spark as a table that supports batch reads, batch writes and
 * truncation. It uses the schema the caller passed in, or else fetches the table's column metadata
 * through its JdbcService when the schema is first needed. Each scan builder gets that schema, the
 * shared JdbcService and the connector options. Write builders get only the schema from the write
 * request and the options.
 */
package io.arenadata.spark.adb.spark3.table

import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, ReadConnectorOptions, WriteConnectorOptions}
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.scan.AdbScanBuilder
import io.arenadata.spark.adb.spark3.writer.AdbWriteBuilder
import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.catalog.{SupportsRead, SupportsWrite, Table, TableCapability}
import org.apache.spark.sql.connector.read.ScanBuilder
import org.apache.spark.sql.connector.write.{LogicalWriteInfo, WriteBuilder}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import java.util
import scala.jdk.CollectionConverters._

class AdbSparkTable(providedTableSchema: Option[StructType],
                    genericConnectorOptions: GenericConnectorOptions,
                    readConnectorOptions: ReadConnectorOptions,
                    writeConnectorOptions: WriteConnectorOptions) extends Table with SupportsRead with SupportsWrite with Logging {
  /**
   * Built once per table instance when the table is constructed, and shared by every scan builder
   * it creates; the write path never receives it.
   */
  val jdbcService: JdbcService = new JdbcService(genericConnectorOptions.adbJdbcConnectionString,
    genericConnectorOptions.adbJdbcDriverName,
    genericConnectorOptions.adbUserName,
    genericConnectorOptions.adbUserPassword,
    genericConnectorOptions.jdbcMaximumPoolSize,
    genericConnectorOptions.jdbcIdleTimeoutMs,
    genericConnectorOptions.jdbcMinimumIdle,
    genericConnectorOptions.debugMode)
  private val capabilitiesSet: Set[TableCapability] = Set(TableCapability.BATCH_READ, TableCapability.BATCH_WRITE, TableCapability.TRUNCATE)
  /**
   * Being lazy, the metadata query runs at most once per instance, and only if no schema was
   * provided and schema() is actually called.
   */
  private lazy val calculatedSchema: StructType =
    providedTableSchema match {
      case Some(schema) => schema
      case None => jdbcService.getSparkTableMetadata(
        AdbTableIdentifier(genericConnectorOptions.adbDbSchemaName.value, genericConnectorOptions.adbDbTableName.value))
    }

  /**
   * Calling schema() here may trigger the metadata lookup, and the per-scan options map is ignored
   * in favour of the constructor options.
   */
  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder = new AdbScanBuilder(schema(),
    jdbcService,
    genericConnectorOptions,
    readConnectorOptions)

  /**
   * Uses the incoming write schema rather than calculatedSchema, so writing never queries table
   * metadata.
   */
  override def newWriteBuilder(info: LogicalWriteInfo): WriteBuilder = new AdbWriteBuilder(info.schema(),
    genericConnectorOptions,
    writeConnectorOptions)

  /**
   * For example, schema "public" and table "t" give "public.t".
   */
  override def name(): String = s"${genericConnectorOptions.adbDbSchemaName.value}.${genericConnectorOptions.adbDbTableName.value}"

  override def schema(): StructType = calculatedSchema

  override def capabilities(): util.Set[TableCapability] = capabilitiesSet.asJava
}
