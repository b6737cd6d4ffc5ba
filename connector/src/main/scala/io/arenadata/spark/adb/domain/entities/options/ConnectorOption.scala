/*
 * Base for typed option wrappers, each holding one settled value.
 */
package io.arenadata.spark.adb.domain.entities.options

trait ConnectorOption[T] {
  val value: T
}
