/*
 * Records whether Spark asked for truncation, then hands that flag, together with the schema and
 * options, to AdbWrite when the write is built.
 */
package io.arenadata.spark.adb.spark3.writer

import io.arenadata.spark.adb.domain.entities.options.impl.{GenericConnectorOptions, WriteConnectorOptions}
import org.apache.spark.sql.connector.write.{SupportsTruncate, Write, WriteBuilder}
import org.apache.spark.sql.types.StructType

class AdbWriteBuilder(schema: StructType,
                      genericConnectorOptions: GenericConnectorOptions,
                      writeConnectorOptions: WriteConnectorOptions) extends WriteBuilder with SupportsTruncate {

  /**
   * Starts as false, so a plain append builds a non-truncating write; only truncate() sets it.
   */
  var isTruncate: Boolean = false

  override def build(): Write = new AdbWrite(schema, isTruncate, genericConnectorOptions, writeConnectorOptions)

  /**
   * Must be called before build(), because build() reads the flag at that point. Returning this
   * builder lets Spark chain the calls.
   */
  override def truncate(): WriteBuilder = {
    isTruncate = true
    this
  }
}
