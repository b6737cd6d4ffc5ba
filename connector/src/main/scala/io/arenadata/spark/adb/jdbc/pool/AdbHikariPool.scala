/*
 * Backs a scalikejdbc connection pool with a HikariCP data source built from the given URL, user,
 * password and pool settings, so borrowing, closing and connection counts all go through Hikari.
 */
package io.arenadata.spark.adb.jdbc.pool

import shaded.com.zaxxer.hikari.HikariDataSource
import scalikejdbc.{ConnectionPool, ConnectionPoolSettings}

import java.sql.Connection
import javax.sql.DataSource

class AdbHikariPool(override val url: String,
                    override val user: String,
                    password: String,
                    override val settings: ConnectionPoolSettings) extends ConnectionPool(url, user, password, settings) {
  private val _dataSource: HikariDataSource = {
    val ds = new HikariDataSource()
    ds.setDriverClassName(settings.driverName)
    ds.setJdbcUrl(url)
    ds.setUsername(user)
    // A null password is skipped, which leaves Hikari's password unset.
    if (password != null) ds.setPassword(password)
    ds.setMaximumPoolSize(settings.maxSize)
    ds.setConnectionTimeout(settings.connectionTimeoutMillis)
    ds.setMinimumIdle(settings.initialSize)
    ds
  }

  override def dataSource: DataSource = _dataSource

  /**
   * Each call takes a connection from Hikari, and closing that connection hands it back to the
   * pool.
   */
  override def borrow(): Connection = dataSource.getConnection

  override def close(): Unit = _dataSource.close()

  /**
   * Active and idle counts are read live from Hikari's pool MXBean on every call, not cached.
   */
  override def numActive: Int = _dataSource.getHikariPoolMXBean.getActiveConnections

  override def numIdle: Int = _dataSource.getHikariPoolMXBean.getIdleConnections

  override def maxActive: Int = _dataSource.getHikariConfigMXBean.getMaximumPoolSize
}
