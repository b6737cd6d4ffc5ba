/*
 * Backs a scalikejdbc ConnectionPool with one Hikari data source built from the pool's url, user,
 * password and settings. borrow hands out connections from that Hikari pool, and close shuts the
 * whole Hikari pool down.
 */
package io.arenadata.spark.adb.jdbc.service.pool

import shaded.com.zaxxer.hikari.HikariDataSource
import scalikejdbc.{ConnectionPool, ConnectionPoolSettings}

import java.sql.Connection

class AdbHikariPool(override val url: String,
                    override val user: String,
                    password: String,
                    override val settings: ConnectionPoolSettings)
  extends ConnectionPool(url, user, password, settings) {

  override val dataSource: HikariDataSource = {
    val ds = new HikariDataSource()
    ds.setDriverClassName(settings.driverName)
    ds.setJdbcUrl(url)
    ds.setUsername(user)
    // When the password is null the setter is skipped, so Hikari is never handed a null password.
    if (password != null) ds.setPassword(password)
    ds.setMaximumPoolSize(settings.maxSize)
    ds.setConnectionTimeout(settings.connectionTimeoutMillis)
    ds.setMinimumIdle(settings.initialSize)
    ds
  }

  override def borrow(): Connection = dataSource.getConnection()

  override def close(): Unit = dataSource.close()
}
