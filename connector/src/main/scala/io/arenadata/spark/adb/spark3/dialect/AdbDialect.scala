/*
 * Spark JDBC dialect for jdbc:postgresql URLs. Types map as PostgreSQL's own Spark dialect maps
 * them, and where that dialect leaves a type to Spark's defaults this one maps it by its JDBC type,
 * so callers always get a type. compileFilter renders the source filters that partitioners build,
 * with column names left unquoted, since a partition "column" may also be an SQL expression such
 * as gp_segment_id or a hash.
 */
package io.arenadata.spark.adb.spark3.dialect

import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects, JdbcType}
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._

import java.sql.Types
import java.util.Locale
import scala.util.Try

object AdbDialect extends JdbcDialect {
  // Taken before this dialect is registered, so it is Spark's PostgreSQL dialect.
  private val postgresDialect: JdbcDialect = JdbcDialects.get("jdbc:postgresql")

  override def canHandle(url: String): Boolean = url.toLowerCase(Locale.ROOT).startsWith("jdbc:postgresql")

  override def getCatalystType(sqlType: Int, typeName: String, size: Int, md: MetadataBuilder): Option[DataType] =
    postgresDialect.getCatalystType(sqlType, typeName, size, md).orElse(sqlType match {
      case Types.BIT | Types.BOOLEAN => Some(BooleanType)
      case Types.TINYINT | Types.SMALLINT => Some(ShortType)
      case Types.INTEGER => Some(IntegerType)
      case Types.BIGINT => Some(LongType)
      case Types.REAL => Some(FloatType)
      case Types.FLOAT | Types.DOUBLE => Some(DoubleType)
      case Types.NUMERIC | Types.DECIMAL =>
        // The caller puts the column's scale into the metadata.
        val scale = Try(md.build().getLong("scale").toInt).getOrElse(0)
        Some(if (size > 0 && size <= DecimalType.MAX_PRECISION) DecimalType(size, math.min(scale, size)) else DecimalType.SYSTEM_DEFAULT)
      case Types.CHAR | Types.VARCHAR | Types.LONGVARCHAR | Types.NCHAR | Types.NVARCHAR | Types.LONGNVARCHAR | Types.CLOB =>
        Some(StringType)
      case Types.DATE => Some(DateType)
      case Types.TIME | Types.TIMESTAMP | Types.TIMESTAMP_WITH_TIMEZONE => Some(TimestampType)
      case Types.BINARY | Types.VARBINARY | Types.LONGVARBINARY | Types.BLOB => Some(BinaryType)
      case _ => None
    })

  override def getJDBCType(dt: DataType): Option[JdbcType] =
    postgresDialect.getJDBCType(dt).orElse(JdbcUtils.getCommonJDBCType(dt))

  override def isSupportedFunction(funcName: String): Boolean = postgresDialect.isSupportedFunction(funcName)

  def compileFilter(filter: Filter): Option[String] = filter match {
    case EqualTo(attr, value) => Some(s"$attr = ${compileValue(value)}")
    case LessThan(attr, value) => Some(s"$attr < ${compileValue(value)}")
    case GreaterThanOrEqual(attr, value) => Some(s"$attr >= ${compileValue(value)}")
    case IsNull(attr) => Some(s"$attr IS NULL")
    case And(left, right) => for (l <- compileFilter(left); r <- compileFilter(right)) yield s"($l) AND ($r)"
    case Or(left, right) => for (l <- compileFilter(left); r <- compileFilter(right)) yield s"($l) OR ($r)"
    case _ => None
  }

  /**
   * Throws IllegalArgumentException when the schema has no field of that name.
   */
  def getColumn(name: String, schema: StructType): StructField = schema(name)
}
