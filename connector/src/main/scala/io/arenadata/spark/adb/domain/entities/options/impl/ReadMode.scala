/*
 * Defines the two read mode values, GPFDIST and PARALLEL_CURSOR, with ReadMode as their type.
 */
package io.arenadata.spark.adb.domain.entities.options.impl

object ReadMode extends Enumeration {
  type ReadMode = Value

  val GPFDIST, PARALLEL_CURSOR = Value
}
