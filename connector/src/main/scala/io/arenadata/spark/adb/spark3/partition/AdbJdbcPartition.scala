/*
 * One JDBC read split carrying the connector options, the expected schema and the SQL query text
 * to run.
 */
package io.arenadata.spark.adb.spark3.partition

import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.types.StructType

final case class AdbJdbcPartition(options: GenericConnectorOptions,
                                  schema: StructType,
                                  query: String) extends InputPartition
