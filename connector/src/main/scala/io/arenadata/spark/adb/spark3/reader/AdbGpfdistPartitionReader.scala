/*
 * Reads one Spark partition from an ADB table by having the database push rows to a gpfdist server
 * started inside this reader. Construction starts the server, registers this attempt's state in
 * ReaderState and launches a background JDBC transaction that recreates a per-partition writable
 * external table and fills it from the source using the partition's filters. next polls the shared
 * read buffer, sleeping while rows may still arrive and rethrowing any stored insert failure as an
 * IOException. get returns the last polled row, and close removes the registered state.
 */
package io.arenadata.spark.adb.spark3.reader

import com.twitter.util.{Future, FuturePool}
import io.arenadata.spark.adb.domain.entities.gpfdist.GpfdistLocation
import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.gpfdist.finagle.server.FinagleServer
import io.arenadata.spark.adb.gpfdist.server.context.GpfdistContext
import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.{AdbExternalTempTableIdentifier, AdbTableIdentifier}
import io.arenadata.spark.adb.spark3.dialect.AdbSqlQueryBuilder
import io.arenadata.spark.adb.spark3.partitioning.AdbPartition
import io.arenadata.spark.adb.spark3.state.{ReadAttempt, ReadAttemptState, ReaderState}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.spark.sql.types.StructType

import java.io.IOException
import scala.util.{Failure, Success}

final case class AdbGpfdistPartitionReader(applicationId: String,
                                     schema: StructType,
                                     partition: AdbPartition,
                                     targetTableDistribution: List[String],
                                     sourceTableMetadata: Map[String, String],
                                     baseQueryBuilder: AdbSqlQueryBuilder,
                                     genericConnectorOptions: GenericConnectorOptions) extends PartitionReader[InternalRow] with Logging {
  /**
   * Holds the row taken by the latest successful next, so calling get before any next returns the
   * empty row.
   */
  private var curRow: InternalRow = InternalRow.empty

  val jdbcService = new JdbcService(JdbcContext(genericConnectorOptions))
  val sourceTable = new AdbTableIdentifier(
    genericConnectorOptions.adbDbSchemaName.value,
    genericConnectorOptions.adbDbTableName.value
  )

  val externalTable = sourceTable.generateExternalTableIdent(applicationId, partition.id, "read")
  private val readAttempt = ReadAttempt(applicationId, partition.id)
  val dataTransferService = new FinagleServer(GpfdistContext(genericConnectorOptions), writeAttempt = null, readAttempt)
  val gpfdistLocation = new GpfdistLocation(dataTransferService.bindingHost, dataTransferService.bindingPort, "gpfdist/write")
  private val readAttemptState = ReadAttemptState(schema, dataTransferService)
  // The state is registered before the insert future below is created, and close removes this same
  // entry.
  ReaderState.attempts.put(readAttempt, readAttemptState)

  // Asynchronously creates a writable external table pointing at the local gpfdist server
  // and pushes the partition's rows into it; the rows arrive in the read buffer.
  private val insert: Future[Int] = FuturePool.unboundedPool {
    jdbcService.withTransaction { session =>
      // Dropping first with ifExists lets a leftover table with the same identifier be replaced
      // instead of making creation fail.
      jdbcService.dropTable(externalTable, ifExists = true)(session)
      jdbcService.createWritableExternalTable(sourceTable, externalTable, List(gpfdistLocation), schema.map(_.name).toList,
        targetTableDistribution, sourceTableMetadata = Some(sourceTableMetadata), dropIfExists = true)(session) match {
        // Rethrowing ends the transaction block, so populateTable never runs and the failure
        // reaches onFailure.
        case Failure(exception) => throw exception
        case Success(_) => log.debug(s"Writable external table $externalTable created")
      }

      jdbcService.populateTable(sourceTable, externalTable,
        baseQueryBuilder.withCompiledPredicates(partition.compiledFilters))(session)
    }
  }

  insert.onSuccess { _ =>
    readAttemptState.onExternalTableInsertFinished()
  }
  // The exception is stored before the insert is marked finished, so a waiting next sees the
  // failure rather than treating the empty buffer as the end of the data.
  insert.onFailure {
    case f: Throwable =>
      readAttemptState.exception.set(f)
      readAttemptState.onExternalTableInsertFinished()
      throw f
  }

  override def next(): Boolean = {
    // Polls every 100 ms and checks for failure on each pass, so a failed insert stops the wait
    // early.
    while (readAttemptState.needToWaitForRows) {
      failIfErrorOccurred()
      Thread.sleep(100)
    }
    // Checked again after the loop because the insert may fail just as waiting ends.
    failIfErrorOccurred()

    // Once waiting is over, an empty buffer means no more rows will arrive, so the partition is
    // exhausted.
    if (readAttemptState.readBuffer.isEmpty) {
      return false
    }

    curRow = readAttemptState.readBuffer.poll()
    true
  }

  override def get(): InternalRow = {
    curRow
  }

  override def close(): Unit = {
    ReaderState.clear(readAttempt)
  }

  private def failIfErrorOccurred(): Unit = {
    // The failure callback of insert sets this shared reference, and null means no failure has
    // happened yet.
    val exception = readAttemptState.exception.get()
    if (exception != null) {
      throw new IOException(exception)
    }
  }
}
