/*
 * Registers a Spark table provider, named by shortName, that turns the options of a read or write
 * into a table. Spark configuration is read once per instance with lowercased keys. getTable
 * lowercases the call's option keys, validates generic, read and write options against both, and
 * hands them to the table. Schema inference reuses getTable without a user schema.
 */
package io.arenadata.spark.adb.spark3

import io.arenadata.spark.adb.domain.entities.options.OptionUtils
import io.arenadata.spark.adb.spark3.table.AdbSparkTable
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.catalog.{Table, TableProvider}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import java.util

import scala.jdk.CollectionConverters._

class GreengageDataSource extends TableProvider with DataSourceRegister with Logging {
  /**
   * Reuses the active session or creates one, so building the provider needs a Spark context.
   */
  private val ss = SparkSession.builder.getOrCreate
  private val conf = ss.sparkContext.getConf.getAll
    .map(elem => (elem._1.toLowerCase, elem._2)).toMap

  override def inferSchema(options: CaseInsensitiveStringMap): StructType =
    // With a null schema, Option(schema) becomes None, so the table supplies its own schema.
    getTable(null, Array.empty[Transform], options.asCaseSensitiveMap()).schema()

  override def getTable(schema: StructType,
                        partitioning: Array[Transform],
                        properties: util.Map[String, String]): Table = {
    val parameters = properties.asScala.toMap
    // Lowercased keys let validation match options written in any case, such as DbTable and
    // dbtable.
    val caseInsensitiveParams = parameters.map { case (k, v) => (k.toLowerCase, v) }
    val genericOptions = OptionUtils.validateGenericOptions(conf, caseInsensitiveParams)
    val readOptions = OptionUtils.validateReadOptions(conf, caseInsensitiveParams)
    val writeOptions = OptionUtils.validateWriteOptions(conf, caseInsensitiveParams)
    new AdbSparkTable(Option(schema), genericOptions, readOptions, writeOptions)
  }

  /**
   * Returning true lets Spark pass a user-specified schema into getTable instead of always
   * inferring one.
   */
  override def supportsExternalMetadata(): Boolean = true

  override def shortName(): String = "greengage"
}
