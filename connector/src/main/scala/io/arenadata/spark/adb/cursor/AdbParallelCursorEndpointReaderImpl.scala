/*
 * Reads rows from one parallel retrieve cursor endpoint over a JDBC connection to that endpoint's
 * own host and port. The connection opens on the first retrieve and serves every later call until
 * close drops it. Each retrieve sends a RETRIEVE statement and turns the result set into Spark
 * rows using the given schema.
 */
package io.arenadata.spark.adb.cursor

import io.arenadata.spark.adb.jdbc.entities.GpEndpoint
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.jdbc.SparkJdbcAdapter
import org.apache.spark.sql.types.StructType
import scalikejdbc.using

import java.sql.Connection
import scala.util.control.NonFatal

class AdbParallelCursorEndpointReaderImpl(endpointDescriptor: GpEndpoint,
                                          jdbcDriverName: String,
                                          schema: StructType,
                                          databaseName: String) extends AdbParallelCursorEndpointReader with Logging {

    /**
     * Volatile so that close sees a connection opened on another thread; it is None until first
     * use and is set back to None by close, so a later retrieve opens a fresh connection.
     */
    @volatile private var initializedConnection: Option[Connection] = None
    private val endpointLogContext = s"cursor=${endpointDescriptor.cursorName}, endpoint=${endpointDescriptor.endpointName}" +
      s", segment=${endpointDescriptor.gpSegmentId}, host=${endpointDescriptor.hostname}, port=${endpointDescriptor.port}"

    /**
     * Synchronized so that two threads making their first call at once still create only one
     * connection.
     */
    private def connection: Connection = synchronized {
        initializedConnection.getOrElse {
            val createdConnection = createConnection()
            initializedConnection = Some(createdConnection)
            createdConnection
        }
    }

    private def createConnection(): Connection = {
        // Sent as extra connection properties; the password is the endpoint's auth token, not a
        // user password.
        val additionalOptions = Map(
            "options" -> "-c gp_retrieve_conn=true",
            "assumeMinServerVersion" -> "9.4.0"
        )

        logInfo(s"Opening parallel cursor endpoint retrieve connection to $endpointLogContext")
        val createdConnection = SparkJdbcAdapter.createConnection(
            jdbcDriverName,
            s"jdbc:postgresql://${endpointDescriptor.hostname}:${endpointDescriptor.port}" +
              s"/$databaseName",
            endpointDescriptor.username,
            endpointDescriptor.authToken,
            additionalOptions
        )
        logInfo(s"Opened parallel cursor endpoint retrieve connection to $endpointLogContext")

        createdConnection
    }

    override def retrieve(rows: Int): Seq[InternalRow] = {
        // With rows = 100 and endpoint name ep1, this becomes "RETRIEVE 100 FROM ENDPOINT ep1".
        val query = s"RETRIEVE $rows FROM ENDPOINT ${endpointDescriptor.endpointName}"
        // The statement and the result set are closed after each call, even when it fails, while
        // the shared connection stays open.
        using(connection.prepareStatement(query)) { statement =>
            using(statement.executeQuery()) { rs =>
                SparkJdbcAdapter.resultSetToSparkInternalRows(rs, schema)
                  .map(_.copy()).toSeq // copy each row before collecting
            }
        }
    }

    /**
     * Does nothing if no connection was ever opened; a close error is only logged, and the finally
     * block clears the reference either way.
     */
    override def close(): Unit = initializedConnection.foreach { connection =>
        try {
            connection.close()
        } catch {
            case NonFatal(e) => logWarning(s"Error closing parallel cursor endpoint connection " +
              s"$endpointLogContext", e)
        } finally {
            initializedConnection = None
        }
    }
}
