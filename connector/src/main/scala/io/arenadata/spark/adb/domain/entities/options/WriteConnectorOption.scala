/*
 * Marks a connector option as one that applies to writing.
 */
package io.arenadata.spark.adb.domain.entities.options

trait WriteConnectorOption[T] extends ConnectorOption[T]
