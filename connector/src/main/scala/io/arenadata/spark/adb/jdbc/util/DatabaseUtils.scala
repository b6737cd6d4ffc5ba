/*
 * Shares one Hikari-backed scalikejdbc connection pool per JdbcContext within the JVM.
 */
package io.arenadata.spark.adb.jdbc.util

import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.pool.HikariConnectionPoolFactory
import scalikejdbc.{ConnectionPool, ConnectionPoolFactoryRepository, ConnectionPoolSettings}

object DatabaseUtils {
  private val poolFactoryName = "HikariConnectionPoolFactory"

  /**
   * The pool is named by the context, so every caller with the same context borrows from the
   * same pool, which is created on first use.
   */
  def initializeConnectionPool(context: JdbcContext): ConnectionPool = synchronized {
    val poolName = context
    if (!ConnectionPool.isInitialized(poolName)) {
      ConnectionPoolFactoryRepository.add(poolFactoryName, HikariConnectionPoolFactory)
      val settings = ConnectionPoolSettings(context.jdbcMinimumIdle.value, context.jdbcMaximumPoolSize.value,
        context.jdbcIdleTimeoutMs.value, null, poolFactoryName, context.jdbcDriverName.value,
        0, null)
      ConnectionPool.add(poolName, context.jdbcConnectionString.value, context.userName.value,
        context.userPassword.value.orNull, settings)
    }
    ConnectionPool.get(poolName)
  }
}
