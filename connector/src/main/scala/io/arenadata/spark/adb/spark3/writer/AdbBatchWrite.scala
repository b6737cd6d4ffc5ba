/*
 * Prepares an ADB table for a Spark batch write and builds the factory whose writers load the
 * data. On construction, when isTruncate is set, the target table is either truncated or dropped
 * and recreated from the DataFrame schema, depending on the truncate flag.
 * createBatchWriterFactory reads the table's column metadata and keeps the columns that match
 * schema fields, ignoring case and in schema order. commit does nothing, while abort repeats the
 * truncate or drop if the table still exists.
 */
package io.arenadata.spark.adb.spark3.writer

import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, WriteConnectorOptions}
import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.write.{BatchWrite, DataWriterFactory, PhysicalWriteInfo, WriterCommitMessage}
import org.apache.spark.sql.types._

import scala.collection.immutable.ListMap
import scala.util.{Failure, Success}

class AdbBatchWrite(schema: StructType,
                    isTruncate: Boolean,
                    genericConnectorOptions: GenericConnectorOptions,
                    writeConnectorOptions: WriteConnectorOptions) extends BatchWrite with Logging {

  val jdbcService = new JdbcService(JdbcContext(genericConnectorOptions))

  val sparkContext = SparkSession.builder().getOrCreate().sparkContext
  /**
   * Passed to every writer through the factory.
   */
  val applicationId: String = sparkContext.applicationId
  val trgTable = new AdbTableIdentifier(genericConnectorOptions.adbDbSchemaName.value, genericConnectorOptions.adbDbTableName.value)

  // On overwrite either truncate the target table or drop and recreate it from the df schema
  if(isTruncate) {
    if (writeConnectorOptions.adbTruncateTargetTableFlag.value) {
      jdbcService.truncateTable(trgTable)
    } else {
      jdbcService.dropTable(trgTable)
      createAdbTable()
    }
  }

  private def createAdbTable(): Unit = {
    val adbFields = schema.fields.map { field =>
      // Nullable fields get no constraint, so their definition simply ends with a space.
      val nullable = if (field.nullable) "" else "NOT NULL"
      AdbDialect.getJDBCType(field.dataType) match {
        case Some(x) => s"${field.name} ${x.databaseTypeDefinition} $nullable"
        // Any Spark type without a dialect mapping stops table creation with an exception.
        case None => throw new RuntimeException(s"Cannot convert spark ${field.dataType.typeName} type")
      }
    }.toList

    val distributedBy = writeConnectorOptions.adbCreateTargetTableDistributedBy.value match {
      // For example "id, ts" becomes List("id", "ts"), and no option gives an empty list.
      case Some(x) => x.split(",").map(_.trim).toList
      case None => List()
    }

    jdbcService
      .createTable(trgTable, adbFields, distributedBy, writeConnectorOptions.adbCreateTargetTableWithClause.value.getOrElse("")) match {
      case Success(_) => log.debug(s"Table $trgTable created")
      // Rethrowing makes the constructor, and so the write, fail.
      case Failure(exception) => throw exception
    }
  }

  override def createBatchWriterFactory(info: PhysicalWriteInfo): DataWriterFactory = {
    // Both sides are lowercased so a schema field "Id" matches a table column "id".
    val schemaFields = schema.fieldNames.map(fieldName => fieldName.toLowerCase)
    val trgTableMetadata = jdbcService
      .getAdbTableMetadata(trgTable)
      .map(entry => (entry._1.toLowerCase, entry._2))

    // Schema (Id, Name, Extra) against table columns (id, name) gives ListMap(id, name), and Extra
    // is dropped without error.
    val filteredTableMetadata = ListMap.from(schemaFields
      .filter(trgTableMetadata.contains)
      .map(field => (field, trgTableMetadata(field))))

    // Only a schema with no matching column at all is rejected.
    if (filteredTableMetadata.isEmpty)
      throw new RuntimeException(
        s"Target table $trgTable {$trgTableMetadata} does not contain df schema fields " +
          schemaFields.mkString("(", ", ", ")")
      )

    new AdbDataWriterFactory(genericConnectorOptions, applicationId, filteredTableMetadata, schema)
  }

  override def commit(messages: Array[WriterCommitMessage]): Unit = {
  }

  override def abort(messages: Array[WriterCommitMessage]): Unit = {
    // The truncate flag chooses between truncating and dropping, the same choice the constructor
    // made.
    if (isTruncate && writeConnectorOptions.adbTruncateTargetTableFlag.value && jdbcService.checkTableExist(trgTable)) {
      jdbcService.truncateTable(trgTable)
      log.info(s"Table $trgTable have been truncated while aborting task")
    } else if (isTruncate && jdbcService.checkTableExist(trgTable)) {
      jdbcService.dropTable(trgTable)
      log.info(s"Table $trgTable have been dropped while aborting task")
    }
  }
}
