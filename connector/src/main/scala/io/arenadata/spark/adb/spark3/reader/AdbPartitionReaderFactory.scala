/*
 * Builds the reader for each input partition the scan planned, choosing the reader by the
 * partition's concrete class. Parallel-cursor, gpfdist and JDBC partitions pass their stored
 * settings straight into their readers. Count partitions need only a row number.
 */
package io.arenadata.spark.adb.spark3.reader

import io.arenadata.spark.adb.cursor.{AdbEndpointResolver, AdbParallelCursorEndpointReaderImpl}
import io.arenadata.spark.adb.spark3.partition.{AdbCountInputPartition, AdbGpfdistPartition, AdbJdbcPartition, AdbParallelCursorPartition}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}

case class AdbPartitionReaderFactory() extends PartitionReaderFactory {

  override def createReader(partition: InputPartition): PartitionReader[InternalRow] =
    partition match {
      case adbPartition: AdbParallelCursorPartition =>
        // The endpoint is resolved once here, and that same resolved descriptor goes to both the
        // partition reader and its endpoint reader, so the two always talk to the same endpoint.
        val resolvedEndpoint = AdbEndpointResolver.activeResolver.resolve(adbPartition.cursorEndpoint)

        AdbParallelCursorPartitionReader(
          cursorEndpoint = resolvedEndpoint,
          rowBatchSize = adbPartition.rowBatchSize,
          cursorEndpointReader = new AdbParallelCursorEndpointReaderImpl(
            endpointDescriptor = resolvedEndpoint,
            jdbcDriverName = adbPartition.options.adbJdbcDriverName.value,
            schema = adbPartition.schema,
            databaseName = adbPartition.databaseName
          )
        )
      case adbPartition: AdbGpfdistPartition =>
        AdbGpfdistPartitionReader(
          applicationId = adbPartition.applicationId,
          schema = adbPartition.schema,
          partition = adbPartition.partition,
          targetTableDistribution = adbPartition.targetTableDistribution,
          sourceTableMetadata = adbPartition.sourceTableMetadata,
          baseQueryBuilder = adbPartition.baseQueryBuilder,
          genericConnectorOptions = adbPartition.genericConnectorOptions
        )
      case adbPartition: AdbJdbcPartition =>
        AdbJdbcPartitionReader(
          options = adbPartition.options,
          schema = adbPartition.schema,
          query = adbPartition.query
        )
      case adbPartition: AdbCountInputPartition =>
        // A count partition carries only `numRows`, so its reader needs no query, schema or
        // connection settings.
        AdbCountPartitionReader(adbPartition.numRows)
    }

}
