/*
 * Opens JDBC connections and turns result sets into Spark internal rows through Spark's own JDBC
 * helpers, which are reachable only from Spark's package.
 */
package org.apache.spark.sql.execution.datasources.jdbc

import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import org.apache.spark.TaskContext
import org.apache.spark.executor.InputMetrics
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType

import java.sql.{Connection, ResultSet}
import java.util.Properties

object SparkJdbcAdapter {
  /**
   * The driver is taken by its class name, so another driver accepting the same URL is not used.
   */
  def createConnection(driver: String,
                       url: String,
                       user: String,
                       password: String,
                       options: Map[String, String]): Connection = {
    DriverRegistry.register(driver)
    val properties = new Properties()
    options.foreach { case (key, value) => properties.setProperty(key, value) }
    properties.setProperty("user", user)
    if (password != null) properties.setProperty("password", password)
    DriverRegistry.get(driver).connect(url, properties)
  }

  def resultSetToSparkInternalRows(resultSet: ResultSet, schema: StructType): Iterator[InternalRow] = {
    val inputMetrics = Option(TaskContext.get()).map(_.taskMetrics().inputMetrics).getOrElse(new InputMetrics)
    JdbcUtils.resultSetToSparkInternalRows(resultSet, AdbDialect, schema, inputMetrics)
  }
}
