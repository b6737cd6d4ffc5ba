/*
 * Reads one Spark partition by running a SQL query over JDBC and handing each result row to Spark
 * as an InternalRow. The connection, statement and result set open lazily on the first next()
 * call, and each is recorded as soon as it opens. close() then releases whatever was recorded,
 * logging failures instead of throwing. Spark calls next() and get() alternately, then close().
 */
package io.arenadata.spark.adb.spark3.reader

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.spark.sql.execution.datasources.jdbc.SparkJdbcAdapter
import org.apache.spark.sql.types.StructType

import java.sql.{Connection, PreparedStatement, ResultSet}
import scala.util.control.NonFatal

final case class AdbJdbcPartitionReader(options: GenericConnectorOptions,
                                        schema: StructType,
                                        query: String) extends PartitionReader[InternalRow]
  with Logging {
  @transient
  private var currentRow: InternalRow = InternalRow.empty

  @transient
  private var initializedConnection: Option[Connection] = None

  @transient
  private var initializedStatement: Option[PreparedStatement] = None

  @transient
  private var initializedResultSet: Option[ResultSet] = None

  /**
   * Each resource is stored before the next step runs, so if prepareStatement or executeQuery
   * throws, close() still releases what already opened.
   */
  private lazy val rows = {
    logInfo(s"Opening JDBC fallback read connection for query: $query")
    val connection = SparkJdbcAdapter.createConnection(
      options.adbJdbcDriverName.value,
      options.adbJdbcConnectionString.value,
      options.adbUserName.value,
      options.adbUserPassword.value.orNull,
      Map.empty
    )
    initializedConnection = Some(connection)

    val statement = connection.prepareStatement(query)
    initializedStatement = Some(statement)

    val resultSet = statement.executeQuery()
    initializedResultSet = Some(resultSet)

    logInfo(s"Opened JDBC fallback read connection for query: $query")
    SparkJdbcAdapter.resultSetToSparkInternalRows(resultSet, schema)
  }

  override def next(): Boolean = {
    if (rows.hasNext) {
      // The copy keeps currentRow separate from the object the iterator returned, so get() still
      // gives this row after the iterator advances.
      currentRow = rows.next().copy()
      true
    } else {
      false
    }
  }

  override def get(): InternalRow = currentRow

  /**
   * Resources close in reverse order of opening, and resetting them to None makes a second close()
   * do nothing.
   */
  override def close(): Unit = {
    closeResource(initializedResultSet, "result set")
    closeResource(initializedStatement, "statement")
    closeResource(initializedConnection, "connection")

    initializedResultSet = None
    initializedStatement = None
    initializedConnection = None
  }

  private def closeResource(resource: Option[AutoCloseable], resourceName: String): Unit = {
    resource.foreach { closeable =>
      try {
        closeable.close()
      } catch {
        // Only non-fatal errors are caught, so one failed close does not stop the others.
        case NonFatal(e) =>
          logWarning(s"Error closing JDBC fallback $resourceName for query: $query", e)
      }
    }
  }
}
