/*
 * Provides the implicit conversion that lets a SparkSession call the SparkAdbFunctions methods
 * after importing this package.
 */
package io.arenadata.spark.adb

import org.apache.spark.sql.SparkSession

/**
 * Each conversion creates a new SparkAdbFunctions, which builds its own JdbcService.
 */
package object implicits {
  /**
    * Implicitly convert spark session to [[SparkAdbFunctions]] for get access to extended methods
    *
    * @param ss - spark session
    * @return [[SparkAdbFunctions]]
    */
  implicit def toSparkAdbFunctions(ss: SparkSession): SparkAdbFunctions = new SparkAdbFunctions(ss)
}
