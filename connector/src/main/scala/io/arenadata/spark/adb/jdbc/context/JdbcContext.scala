/*
 * Everything needed to reach the database over JDBC: URL, driver, credentials, pool sizing and the
 * debug switch.
 */
package io.arenadata.spark.adb.jdbc.context

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.domain.entities.options.impl.Options._

/**
 * Being a case class, two contexts with equal fields are equal, and DatabaseUtils names its pool
 * by the context itself, so equal contexts share one pool while any differing field, even
 * debugMode, gets a pool of its own.
 */
final case class JdbcContext(jdbcConnectionString: AdbJdbcConnectionString,
                             jdbcDriverName: AdbJdbcDriverName,
                             userName: AdbUserName,
                             userPassword: AdbUserPassword,
                             jdbcMaximumPoolSize: JdbcMaximumPoolSize,
                             jdbcIdleTimeoutMs: JdbcIdleTimeoutMs,
                             jdbcMinimumIdle: JdbcMinimumIdle,
                             debugMode: DebugMode)

object JdbcContext {
  /**
   * The arguments are positional, so they must keep the constructor's field order.
   */
  def apply(options: GenericConnectorOptions): JdbcContext = JdbcContext(
    options.adbJdbcConnectionString,
    options.adbJdbcDriverName,
    options.adbUserName,
    options.adbUserPassword,
    options.jdbcMaximumPoolSize,
    options.jdbcIdleTimeoutMs,
    options.jdbcMinimumIdle,
    options.debugMode)
}
