/*
 * Writes one Spark partition into an ADB table by serving its rows from a per-attempt gpfdist
 * server that the database reads. Construction looks up the active primary segments and registers
 * this attempt's state in WriterState. It then starts an asynchronous JDBC transaction that builds
 * a temporary readable external table at this writer's gpfdist location and runs populateTable.
 * write waits until the state's writeBuffer holds a service, then spreads rows across those
 * services. The background load reports back through adbQueryException and adbQueryCompleteLatch,
 * and commit or abort end in close, which removes the attempt from WriterState.
 */
package io.arenadata.spark.adb.spark3.writer

import com.twitter.util.{Future, FuturePool, Promise, Return, Throw}
import io.arenadata.spark.adb.domain.entities.gpfdist.GpfdistLocation
import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.gpfdist.finagle.server.FinagleServer
import io.arenadata.spark.adb.gpfdist.server.context.GpfdistContext
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.state.{WriteAttempt, WriteAttemptState, WriterState}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BoundReference, UnsafeProjection}
import org.apache.spark.sql.connector.write.{DataWriter, WriterCommitMessage}
import org.apache.spark.sql.types.StructType

import scala.collection.immutable.SeqMap

final class AdbDataWriter(genericConnectorOptions: GenericConnectorOptions,
                          applicationId: String,
                          trgTableMetadata: SeqMap[String, String],
                          schema: StructType,
                          partitionId: Int,
                          taskId: Long) extends DataWriter[InternalRow] with Logging {
  /**
   * waitForStart gives up after this many milliseconds; at 100 ms per poll that is roughly 600
   * checks.
   */
  private val ADB_SEGMENT_WAIT_TIMEOUT: Long = 60000L

  private lazy val jdbcService: JdbcService = JdbcService(genericConnectorOptions)

  private val attempt: WriteAttempt = new WriteAttempt(applicationId, partitionId, taskId)
  /**
   * Evaluated eagerly, so the lazy jdbcService is created here; an empty result makes the next
   * check throw before any state is registered or load started.
   */
  private val segments: Array[Int] = jdbcService.getAdbActivePrimarySegments()
  private val segmentsSize = segments.length
  private var isReady = false

  if (segmentsSize == 0) throw new RuntimeException("Cannot find adb active primary segments")

  // Only the fields the target table has are sent, as the external table declares no others.
  private val targetSchema = StructType(schema.filter(field => trgTableMetadata.contains(field.name.toLowerCase)))
  private val toTargetRow = UnsafeProjection.create(
    targetSchema.map(field => BoundReference(schema.fieldIndex(field.name), field.dataType, field.nullable)))

  private val attemptState: WriteAttemptState = new WriteAttemptState(targetSchema,
    new FinagleServer(GpfdistContext(genericConnectorOptions), attempt, null))

  // Keyed by attempt; close removes the same key on both the commit and the abort path.
  WriterState.attempts.put(attempt, attemptState)

  val sourceTable: AdbTableIdentifier = new AdbTableIdentifier(genericConnectorOptions.adbDbSchemaName.value,
    genericConnectorOptions.adbDbTableName.value)
  /**
   * Depends only on applicationId and partitionId, so a retry with a new taskId gets the same
   * name, which is why loadDataToAdb drops it first.
   */
  val externalTable = sourceTable.generateExternalTableIdent(applicationId, partitionId, "write")
  val gpfdistLocation = new GpfdistLocation(attemptState.gpfdistService.bindingHost,
    attemptState.gpfdistService.bindingPort,
    "gpfdist/read")

  /**
   * Starts while the constructor runs, so the database transaction overlaps with write calls; each
   * outcome counts the latch down once, with failure storing the error first.
   */
  private val loadToAdbFuture = loadDataToAdb()
    .onSuccess { rows =>
      log.info("Operation loadDataToAdb succeeded: {}", rows)
      attemptState.adbQueryCompleteLatch.countDown()
    }
    .onFailure { tr =>
      log.error("Operation loadDataToAdb failed", tr)
      attemptState.adbQueryException.set(tr)
      attemptState.adbQueryCompleteLatch.countDown()
    }

  override def write(record: InternalRow): Unit = {
    waitForStart()

    // After a load failure every later write rethrows the stored error instead of sending rows.
    if (attemptState.adbQueryException.get() == null) {
      // rotate the gpfdist services so rows are spread across segments
      val service = attemptState.writeBuffer.poll()
      // Moves the head service to the tail: with services A, B, C, writes go A, B, C, then A
      // again.
      attemptState.writeBuffer.offer(service)
      try {
        service.processRow(toTargetRow(record))
      } catch {
        case ex: Exception =>
          log.error("Failed to write record: " + record, ex)
          // Fails the background promise through its interrupt handler before rethrowing to Spark.
          loadToAdbFuture.raise(ex)
          throw ex
      }
    } else {
      throw attemptState.adbQueryException.get()
    }
  }

  override def commit(): WriterCommitMessage = {
    attemptState.sparkIsReady.set(true)
    // Runs before the error check, so the WriterState entry is removed even when commit throws.
    close()
    // The closed services end the data; success is reported only once the load has ended too.
    attemptState.adbQueryCompleteLatch.await()

    if (attemptState.adbQueryException.get() == null) {
      attemptState.processedRowsBySegment.forEach { (k, v) =>
        log.info("{}: Number of rows written to ADB segment {}: {}", attempt, k, v)
      }
      AdbWriterCommitMessage
    } else {
      throw attemptState.adbQueryException.get()
    }
  }

  override def abort(): Unit = {
    attemptState.sparkIsReady.set(true)
    loadToAdbFuture.raise(new RuntimeException("AdbDataWriter raise abort"))
    close()
  }

  override def close(): Unit = WriterState.clear(attempt)

  /**
   * isReady limits the wait to the first write of this writer.
   */
  private def waitForStart(): Unit = if (!isReady) {
    val startTime = System.currentTimeMillis()
    while (attemptState.writeBuffer.isEmpty) {
      if (System.currentTimeMillis() - startTime > ADB_SEGMENT_WAIT_TIMEOUT) {
        attemptState.sparkIsReady.set(true)
        throw new RuntimeException(s"AdbSparkWriter: Timed out after waiting for $ADB_SEGMENT_WAIT_TIMEOUT ms for segments")
      }
      Thread.sleep(100)
    }
    isReady = true
  }

  private def loadDataToAdb(): Future[Long] = {
    val promise = Promise[Long]
    val work = FuturePool.interruptibleUnboundedPool {
      try {
        // Drop, create and populate share one transaction; insertedRows is populateTable's result.
        val insertedRows = jdbcService.withTransaction { session =>
          jdbcService.dropTable(externalTable, ifExists = true)(session)
          jdbcService.createReadableExternalTable(sourceTable,
            externalTable,
            List(gpfdistLocation),
            trgTableMetadata.keySet.toList,
            Some(trgTableMetadata),
            temporary = true)(session)
          jdbcService.populateTable(externalTable, sourceTable, fieldNames = trgTableMetadata.keySet.toList)(session)
        }
        promise.updateIfEmpty(Return(insertedRows))
      } catch {
        // Catching Throwable ensures every failure settles the promise, so the onFailure handler
        // always counts the latch down.
        case ex: Throwable =>
          log.error("Operation loadDataToAdb failed", ex)
          promise.updateIfEmpty(Throw(ex))
      }
    }
    // Lets raise from write or abort fail the returned promise at once and interrupt the JDBC work
    // that is still running; that work then finds the promise settled.
    promise.setInterruptHandler { case ex => work.raise(ex); promise.updateIfEmpty(Throw(ex)) }

    promise
  }
}
