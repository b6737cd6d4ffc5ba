/*
 * Manages Greenplum parallel retrieve cursors, giving each one its own CursorSession that holds a
 * pooled connection with autocommit off. Sessions live in a concurrent map keyed by cursor name.
 * createCursor declares the cursor, getCursorEndpoints reads its endpoints, and
 * closeCursorWhenDataRetrieved starts a background loop that polls until retrieval finishes and
 * then calls closeCursor. All SQL on one session is serialized by doExclusively, and the isClosed
 * flag makes CLOSE run at most once even when closeCursor, close() and the background loop race.
 */
package io.arenadata.spark.adb.cursor

import io.arenadata.spark.adb.cursor.AdbParallelCursorManagerImpl.{CURSOR_NAME_MAX_LENGTH, DEFAULT_WAIT_FOR_DATA_FULLY_RETRIEVED_TIMEOUT_SEC}
import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.entities.GpEndpoint
import io.arenadata.spark.adb.jdbc.util.DatabaseUtils.initializeConnectionPool
import org.apache.spark.internal.Logging
import scalikejdbc._

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{ConcurrentHashMap, ConcurrentMap}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
  * Greenplum parallel cursor manager
  *
  * @param applicationId                       used in the default implementation of [[cursorNameProvider]] for Greenplum cursor name generation
  * @param jdbcContext                         data for connecting to the Greenplum database via Jdbc
  * @param waitForDataFullyRetrievedTimeoutSec timeout for waiting for cursor data to be fully retrieved, in seconds
  * @param cursorNameProvider                  function for creating the cursor name; by default a cursor name similar to a UUID is generated
  * @param executionContext                    context for asynchronous execution of [[closeCursorWhenDataRetrieved]]
  */
class AdbParallelCursorManagerImpl(applicationId: String,
                                   jdbcContext: JdbcContext,
                                   waitForDataFullyRetrievedTimeoutSec: Int = DEFAULT_WAIT_FOR_DATA_FULLY_RETRIEVED_TIMEOUT_SEC,
                                   cursorNameProvider: String => String,
                                   executionContext: ExecutionContext = ExecutionContext.global) extends AdbParallelCursorManager with Logging {
  /**
    * Cursor sessions
    */
  private val sessions: ConcurrentMap[String, CursorSession] = new ConcurrentHashMap()

  /**
    * Create Greenplum parallel cursor
    *
    * @param query plain sql for select
    * @return parallel cursor id
    */
  override def createCursor(query: String): String = {
    val cursorName = cursorNameProvider(applicationId)
      //cursor name limited to 63 characters in length in Greenplum
      .take(CURSOR_NAME_MAX_LENGTH)

    // The mapping function runs only when the name is absent. If the truncated name is already
    // present, the existing session is kept and no DECLARE runs. If DECLARE throws, the session's
    // connection is closed, the exception propagates and no entry is stored.
    sessions.computeIfAbsent(cursorName, (id: String) => {
      val session = CursorSession(jdbcContext)
      logInfo(s"Declaring parallel cursor $id")
      // The cursor lives in the session's open transaction, because CursorSession turns autocommit
      // off before this runs.
      try session.dbSession.execute(s"DECLARE $id PARALLEL RETRIEVE CURSOR FOR $query")
      catch {
        case NonFatal(e) =>
          session.dbSession.close()
          throw e
      }
      logInfo(s"Declared parallel cursor $id")
      session
    })

    cursorName
  }

  /**
    * Getting cursor endpoint locations
    *
    * @param id cursor id
    * @return cursor endpoint locations
    */
  override def getCursorEndpoints(id: String): Seq[GpEndpoint] = {
    // The query runs under the session lock, so it never shares the connection with a concurrent
    // wait call or CLOSE.
    val endpoints = getSessionOrThrow(id).doExclusively { session =>
      import session.dbSession
      import GpEndpoint.gpe
      // Selects the endpoint rows whose cursorName column equals the id, mapping each row through
      // the gpe syntax provider.
      withSQL {
        select.from(GpEndpoint as gpe)
          .where.eq(gpe.field("cursorName"), id)
      }.tags("getCursorEndpoints")
        .map(result => GpEndpoint(result, gpe.resultName))
        .toList()
        .apply()
    }

    logInfo(s"Parallel cursor $id has ${endpoints.size} endpoint(s)")
    endpoints
  }

  /**
    * Close Greenplum parallel cursor. Ignores already closed cursor.
    *
    * @param id cursor id
    */
  override def closeCursor(id: String): Unit = {
    // Removing first means only one caller gets the session; a concurrent second call sees null
    // and returns.
    val session = sessions.remove(id)
    // Ignore already closed cursor
    if (session == null) {
      return
    }

    var closeFailure: Option[Throwable] = None

    session.doExclusively { implicit session =>
      try {
        // getAndSet makes CLOSE run at most once, and the flag also tells the background loop to
        // stop waiting.
        if (!session.isClosed.getAndSet(true)) {
          logInfo(s"Closing parallel cursor $id")
          session.dbSession.execute(s"CLOSE $id")
          logInfo(s"Closed parallel cursor $id")
        }
      } catch {
        // The failure is held so that the connection is still closed before it is rethrown.
        case NonFatal(e) => closeFailure = Some(e)
      } finally {
        try {
          session.dbSession.close()
        } catch {
          case NonFatal(e) => logWarning(s"Error closing parallel cursor session $id", e)
        }
      }
    }

    // The held failure is rethrown only after the lock is released and the connection closed.
    closeFailure.foreach(throw _)
  }

  /**
    * Close Greenplum parallel cursor after data fully retrieved. Ignores already closed cursor.
    *
    * @param id cursor id
    */
  override def closeCursorWhenDataRetrieved(id: String): Unit = {
    // An unknown id throws here, synchronously, before any background work starts.
    val session = getSessionOrThrow(id)

    Future {
      // using closes the session's connection when the loop ends, even though closeCursor also
      // closes it.
      using(session.dbSession) { _ =>
        logInfo(s"Starting background wait for parallel cursor $id data retrieval with $waitForDataFullyRetrievedTimeoutSec second timeout")

        var canCloseCursor = false
        var cursorClosed = false
        // Each check blocks in the database for up to the timeout. With the default of 5 seconds,
        // a cursor read for 30 seconds takes about six false rounds.
        while (!canCloseCursor && !cursorClosed) {
          // Stop waiting when cursor is already closed
          if (session.isClosed.get()) {
            cursorClosed = true
          } else {
            canCloseCursor = try {
              checkDataFullyRetrieved(id, session)
            } catch {
              // An error counts as finished, so the loop ends and the cursor is closed instead of
              // retrying forever.
              case NonFatal(e) =>
                logError("Error checking cursor status", e)
                true
            }
          }
        }

        // If another caller already closed the cursor, closeCursor is skipped.
        if (!cursorClosed) {
          closeCursor(id)
        }
      }
    }(executionContext)
  }

  private def checkDataFullyRetrieved(id: String, session: CursorSession): Boolean = {
    session.doExclusively { session =>
      import session.dbSession
      // A missing row or a null value yields false through exists, so the loop keeps waiting.
      val isFullyRetrieved = sql"SELECT gp_wait_parallel_retrieve_cursor($id, $waitForDataFullyRetrievedTimeoutSec)"
        .tags("checkDataFullyRetrieved")
        .map(_.boolean(1))
        .single()
        .apply()
        .exists(_.booleanValue())

      logInfo(s"Parallel cursor $id data fully retrieved: $isFullyRetrieved")
      isFullyRetrieved
    }
  }

  private def getSessionOrThrow(id: String): CursorSession = {
    // For an unknown id the throwing mapping function stores nothing and the exception propagates.
    // For a known id the existing session is returned.
    sessions.computeIfAbsent(id, (id: String) => throw new IllegalArgumentException(s"Wrong cursor id: $id"))
  }

  /**
    * Close parallel cursor manager and release resources
    */
  override def close(): Unit = {
    // The key set is a live view of the concurrent map, so closeCursor may remove entries during
    // this iteration without error. A failed close does not stop the others; the first failure is
    // rethrown once all are closed.
    var closeFailure: Option[Throwable] = None
    sessions.keySet().forEach { id =>
      try closeCursor(id)
      catch {
        case NonFatal(e) => if (closeFailure.isEmpty) closeFailure = Some(e)
      }
    }
    closeFailure.foreach(throw _)
  }
}

object AdbParallelCursorManagerImpl {
  //63 - is greenplum restriction for cursor name length
  val CURSOR_NAME_MAX_LENGTH: Int = 63
  val DEFAULT_WAIT_FOR_DATA_FULLY_RETRIEVED_TIMEOUT_SEC: Int = 5

  def apply(applicationId: String,
            jdbcContext: JdbcContext,
            waitForDataFullyRetrievedTimeoutSec: Int = DEFAULT_WAIT_FOR_DATA_FULLY_RETRIEVED_TIMEOUT_SEC): AdbParallelCursorManagerImpl =
    // Names have the form applicationId_uuid with dashes turned into underscores, then cut to 63
    // characters by createCursor.
    new AdbParallelCursorManagerImpl(applicationId, jdbcContext, waitForDataFullyRetrievedTimeoutSec, buildRandomCursorName)

  /**
    * Generate random cursor name.
    * Like UUID but with underscores ('_') instead of dashes ('-')
    *
    * @param applicationId spark applicationId
    */
  private def buildRandomCursorName(applicationId: String): String = s"${applicationId}_${UUID.randomUUID()}".replace("-", "_")

}

private case class CursorSession(jdbcContext: JdbcContext) {
  val isClosed: AtomicBoolean = new AtomicBoolean(false)
  /**
   * Borrows one pooled connection per cursor. Autocommit is disabled so that DECLARE and every
   * later statement share one transaction.
   */
  implicit val dbSession: DBSession = {
    val connection = initializeConnectionPool(jdbcContext).borrow()
    val session = DBSession(connection)
    connection.setAutoCommit(false)
    session
  }

  /**
   * Locks on the DBSession object, which serializes getCursorEndpoints, checkDataFullyRetrieved
   * and closeCursor on this connection.
   */
  def doExclusively[R](func: CursorSession => R): R = dbSession.synchronized {
    func(this)
  }
}
