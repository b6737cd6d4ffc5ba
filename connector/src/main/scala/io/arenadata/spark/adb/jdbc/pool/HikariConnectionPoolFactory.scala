/*
 * Supplies scalikejdbc with a pool factory whose apply always builds an AdbHikariPool from the
 * given URL, credentials and settings.
 */
package io.arenadata.spark.adb.jdbc.pool

import org.apache.spark.internal.Logging
import scalikejdbc.{ConnectionPool, ConnectionPoolFactory, ConnectionPoolSettings}

object HikariConnectionPoolFactory extends ConnectionPoolFactory with Logging {
  override def apply(url: String, user: String, password: String, settings: ConnectionPoolSettings): ConnectionPool = {
    new AdbHikariPool(url, user, password, settings)
  }
}
