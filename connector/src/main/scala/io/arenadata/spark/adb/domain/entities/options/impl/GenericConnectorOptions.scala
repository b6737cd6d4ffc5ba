/*
 * Gathers every setting the connector takes into one immutable value: the JDBC connection and
 * credentials, target schema and table, gpfdist port and host lookup, pool sizing, a debug
 * switch and the network interface the gpfdist server binds to.
 */
package io.arenadata.spark.adb.domain.entities.options.impl

import io.arenadata.spark.adb.domain.entities.options.impl.Options._

/**
 * Being a final case class, it cannot be subclassed, compares by field values, and lets a caller
 * change one option through copy while keeping the others.
 */
final case class GenericConnectorOptions(adbJdbcConnectionString: AdbJdbcConnectionString,
                                         adbDbSchemaName: AdbDbSchemaName,
                                         adbDbTableName: AdbDbTableName,
                                         adbJdbcDriverName: AdbJdbcDriverName,
                                         adbUserName: AdbUserName,
                                         adbUserPassword: AdbUserPassword,
                                         gpfdistPort: GpfdistPort,
                                         gpfdistUseWorkerHostnameFlag: GpfdistUseWorkerHostnameFlag,
                                         gpfdistHostnameEnvVariable: GpfdistHostnameEnvVariable,
                                         jdbcMaximumPoolSize: JdbcMaximumPoolSize,
                                         jdbcIdleTimeoutMs: JdbcIdleTimeoutMs,
                                         jdbcMinimumIdle: JdbcMinimumIdle,
                                         debugMode: DebugMode,
                                         gpfdistHostnameNetworkInterfaceName: GpfdistHostnameNetworkInterfaceName = GpfdistHostnameNetworkInterfaceName(None))
