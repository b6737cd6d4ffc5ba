/*
 * Marks a connector option as one that applies to reading.
 */
package io.arenadata.spark.adb.domain.entities.options

trait ReadConnectorOption[T] extends ConnectorOption[T]
