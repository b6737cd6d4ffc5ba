/*
 * Wraps one scalikejdbc connection pool per instance, named by a random UUID, and runs the
 * connector's DDL, data-moving and catalog queries through it. Construction registers the Spark
 * dialect, loads the driver and opens the pool; the implicit session sends default-session queries
 * through that pool, while withTransaction hands out a transactional session that the
 * session-taking methods accept. Table metadata read here, such as column types, distribution keys
 * and storage options, feeds the statements that create gpfdist external tables. In debug mode
 * global query listeners record tagged queries in per-tag maps and insert them into a log table
 * through a pool shared by all debug services, which the companion counts so that the last stop
 * closes it. stop closes the service pool and reload reopens it under the same name.
 */
package io.arenadata.spark.adb.jdbc.service

import io.arenadata.spark.adb.domain.entities.adb._
import io.arenadata.spark.adb.domain.entities.gpfdist.GpfdistLocation
import io.arenadata.spark.adb.domain.entities.options.impl.GenericConnectorOptions
import io.arenadata.spark.adb.domain.entities.options.impl.Options._
import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.pool.HikariConnectionPoolFactory
import io.arenadata.spark.adb.spark3.catalog.identifier.{AdbExternalTempTableIdentifier, AdbTableIdentifier}
import io.arenadata.spark.adb.spark3.dialect.{AdbDialect, AdbSqlQueryBuilder}
import javax.activation.UnsupportedDataTypeException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import org.apache.spark.sql.jdbc.JdbcDialects
import org.apache.spark.sql.types.{MetadataBuilder, StructField, StructType}
import scalikejdbc.{ConnectionPool, _}

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import scala.collection.immutable.ListMap
import scala.collection.mutable.ListBuffer
import scala.util.parsing.json.JSON
import scala.util.{Failure, Try}

/**
 * The class body runs on every instantiation, including one made by copy, so each instance gets a
 * fresh UUID and opens a pool of its own.
 */
final case class JdbcService(private val jdbc: AdbJdbcConnectionString,
                             private val driver: AdbJdbcDriverName = AdbJdbcDriverName("org.postgresql.Driver"),
                             private val user: AdbUserName,
                             private val password: AdbUserPassword,
                             private val jdbcMaximumPoolSize: JdbcMaximumPoolSize = JdbcMaximumPoolSize(64),
                             private val jdbcIdleTimeoutMs: JdbcIdleTimeoutMs = JdbcIdleTimeoutMs(30000),
                             private val jdbcMinimumIdle: JdbcMinimumIdle = JdbcMinimumIdle(0),
                             private val debugMode: DebugMode) extends Logging {
  /**
   * Unpacks a JdbcContext field by field, so a context can be turned straight into a service.
   */
  def this(context: JdbcContext) = this(context.jdbcConnectionString, context.jdbcDriverName, context.userName,
    context.userPassword, context.jdbcMaximumPoolSize, context.jdbcIdleTimeoutMs, context.jdbcMinimumIdle, context.debugMode)

  /**
   * Rebuilt from the constructor values, so callers can read all the settings back as one value.
   */
  val context: JdbcContext = JdbcContext(jdbc, driver, user, password, jdbcMaximumPoolSize, jdbcIdleTimeoutMs,
    jdbcMinimumIdle, debugMode)

  /**
   * Names this service's pool; stop, reload, withTransaction and the direct borrows all look the
   * pool up by it, so two services on the same URL never share connections.
   */
  private val serviceUUID: String = UUID.randomUUID().toString

  // Lets Spark's JDBC helpers resolve AdbDialect; it runs again on each construction.
  JdbcDialects.registerDialect(AdbDialect)
  // Loads the driver class so that a missing driver fails construction with ClassNotFoundException
  // before any pool is created.
  Class.forName(driver.value)

  /**
   * Positional ConnectionPoolSettings: the minimum idle count fills the initial-size slot, the
   * maximum pool size the max-size slot and the idle timeout the timeout slot; the factory is
   * picked by the name registered below, and how it applies these values is up to
   * HikariConnectionPoolFactory.
   */
  private val settings = ConnectionPoolSettings(jdbcMinimumIdle.value, jdbcMaximumPoolSize.value,
    jdbcIdleTimeoutMs.value, null, "HikariConnectionPoolFactory", driver.value,
    0, null)

  /**
   * ConnectionPool.add takes a plain String, so an absent password becomes null; the same value is
   * reused by reload and by the debug pool.
   */
  val evaluatedPassword: String = if (password.value.isDefined) password.value.get else null

  //Adding HikariConnectionPoolFactory for using Hikari connections pool instead of Apache DBCP
  ConnectionPoolFactoryRepository.add("HikariConnectionPoolFactory", HikariConnectionPoolFactory)
  //Create a connection pool for a Service
  ConnectionPool.add(serviceUUID, jdbc.value, user.value, evaluatedPassword, settings)
  
  /**
   * Does nothing when the pool is already closed, so calling stop twice leaves the debug-service
   * count unchanged the second time.
   */
  def stop(): Unit = {
    if (ConnectionPool.isInitialized(serviceUUID)) {
      ConnectionPool.close(serviceUUID)

      // Every service in debug mode logs through the one debug pool, so the last of them to stop
      // closes it
      if (debugMode.value) JdbcService.synchronized {
        // Runs under the companion's lock, the one joinDebugPool takes, so no join can slip in
        // between the zero check and the close; with two debug services the count goes 2 to 1 on
        // the first stop, leaving the pool open, then 1 to 0 on the second, which closes it.
        if (JdbcService.debugServices.decrementAndGet() == 0 && ConnectionPool.isInitialized("debugPool"))
          ConnectionPool.close("debugPool")
      }
    }
  }

  /**
   * Reopens the pool under the same UUID, so the implicit session defined below keeps working
   * after a stop; when the pool is still open it does nothing, so the debug count is not raised
   * twice.
   */
  def reload(): Unit = {
    if (!ConnectionPool.isInitialized(serviceUUID)) {
      ConnectionPool.add(serviceUUID, jdbc.value, user.value, evaluatedPassword, settings)
      if (debugMode.value)
        JdbcService.joinDebugPool(jdbc.value, user.value, evaluatedPassword, settings)
    }
  }

  /**
   * Default-session queries borrow a connection from this service's pool and commit each statement
   * on its own; methods with an implicit session parameter fall back to it unless a transaction
   * session is passed.
   */
  implicit val session: NamedAutoSession = NamedAutoSession(serviceUUID)

  @volatile var executedQueries: Map[Seq[String], List[(String, Seq[Any], Long)]] = Map.empty
  /**
   * Same layout as executedQueries but holding the thrown exception; filled only by the debug
   * failure listener.
   */
  @volatile var errorQueries: Map[Seq[String], List[(String, Seq[Any], Throwable)]] = Map.empty

  // In debug mode tagged queries are written to a log table through a separate pool
  if (debugMode.value) {
    // Must match the pool name the companion opens and stop closes.
    val debugPool = "debugPool"
    JdbcService.joinDebugPool(jdbc.value, user.value, evaluatedPassword, settings)
    val logTable = AdbTableIdentifier("public", "adb_spark_debug_query_log")

    if (ConnectionPool.isInitialized(debugPool))
      using(ConnectionPool.borrow(debugPool)) { conn =>
        DB(conn).localTx { _ =>
          // IF NOT EXISTS lets each debug service run this at startup; createTable returns a Try,
          // so a failure here is not thrown.
          createTable(adbTable = logTable, columns = List("sql_command text", "params text", "millis bigint", "tags text"), ifNotExists = true)
        }
      }

    // GlobalSettings is JVM-wide, so constructing another debug service replaces this listener
    // with one that writes to that service's maps.
    GlobalSettings.taggedQueryCompletionListener = (sqlText, params, millis, tags) => {
      // The log insert below carries the tag "nolog", and this check keeps the listener from
      // logging its own inserts and looping.
      if (ConnectionPool.isInitialized(debugPool) && !tags.contains("nolog")) {
        // The map is replaced, not mutated, so the read-modify-write is done under this instance's
        // lock; a first query tagged "checkTableExist" creates Seq("checkTableExist") ->
        // List(entry) and the next one is prepended to that list.
        synchronized {
          if (executedQueries.isDefinedAt(tags.toSeq))
            executedQueries = executedQueries.updated(tags.toSeq, (sqlText, params.toSeq, millis) :: executedQueries(tags.toSeq))
          else
            executedQueries = executedQueries + (tags.toSeq -> List((sqlText, params.toSeq, millis)))
        }

        // Tags and params are flattened to comma-joined text to fit the text columns of the log
        // table.
        val tagsString = tags.mkString(",")
        val paramsString = params.mkString(",")
        // The table name is put in as raw SQL because identifiers cannot be bound as parameters.
        val table = SQLSyntax.createUnsafely(logTable.toString)

        // The row is committed on a debug connection of its own, independent of any transaction
        // the logged query ran in.
        using(ConnectionPool.borrow(debugPool)) { conn =>
          DB(conn).autoCommit { implicit session =>
            sql"""insert into $table(sql_command,params,millis,tags)
             values ($sqlText,$paramsString,$millis,$tagsString)""".tags("nolog").update.apply
          }
        }
      }
    }

    // Mirrors the completion listener, but stores the exception and writes millis as -1 to the log
    // table.
    GlobalSettings.taggedQueryFailureListener = (sqlText, params, e, tags) => {
      if (ConnectionPool.isInitialized(debugPool) && !tags.contains("nolog")) {
        synchronized {
          if (errorQueries.isDefinedAt(tags.toSeq))
            errorQueries = errorQueries.updated(tags.toSeq, (sqlText, params.toSeq, e) :: errorQueries(tags.toSeq))
          else
            errorQueries = errorQueries + (tags.toSeq -> List((sqlText, params.toSeq, e)))
        }

        val tagsString = tags.mkString(",")
        val paramsString = params.mkString(",")
        val table = SQLSyntax.createUnsafely(logTable.toString)

        using(ConnectionPool.borrow(debugPool)) { conn =>
          DB(conn).autoCommit { implicit session =>
            sql"""insert into $table(sql_command,params,millis,tags)
             values ($sqlText,$paramsString,-1,$tagsString)""".tags("nolog").update.apply
          }
        }
      }
    }
  }

  /**
   * Counts matching rows of information_schema.tables; toAndConditionOpt drops the empty option,
   * so an external temp identifier is matched by name in any schema while a full identifier also
   * matches its schema.
   */
  def checkTableExist(adbTable: AdbTable): Boolean = {
    withSQL {
      select(sqls.count)
        .from(InformationSchemaTable.as(InformationSchemaTable.ist))
        .where(
          sqls.toAndConditionOpt(
            adbTable match {
              case table: AdbTableIdentifier => Option(sqls.eq(InformationSchemaTable.ist.tableSchema, table.schemaName))
              case _: AdbExternalTempTableIdentifier => Option.empty
            },
            Option(sqls.eq(InformationSchemaTable.ist.tableName, adbTable.tableName))
          )
        )
    }
      .tags("checkTableExist")
      .map {
        // count returns one row, so 0 gives false and any other count, including more than 1 when
        // names match in several schemas, gives true; the getOrElse below covers a missing row.
        _.int(1) match {
          case x if x == 0 =>
            false
          case _ =>
            true
        }
      }
      .single()
      .apply()
      .getOrElse(false)
  }

  /**
   * Returns the content ids of segments with role 'p' and status 'u', leaving out rows whose
   * content is -1; an empty array when none match.
   */
  def getAdbActivePrimarySegments(): Array[Int] = {
    withSQL {
      select(GpSegmentConfiguration.gsc.content)
        .from(GpSegmentConfiguration.as(GpSegmentConfiguration.gsc))
        .where
        .eq(GpSegmentConfiguration.gsc.role, "p")
        .and
        .eq(GpSegmentConfiguration.gsc.status, "u")
        .and
        .not
        .eq(GpSegmentConfiguration.gsc.content, -1)
    }
      .tags("getAdbActivePrimarySegments")
      .map {
        _.int(1)
      }
      .list()
      .apply()
      .toArray
  }

  /**
   * Builds CREATE TABLE from raw fragments and returns the Try of the JDBC execute result, which
   * is false for DDL with no result set, so Success(false) is the normal outcome and callers
   * should test isSuccess.
   */
  def createTable(adbTable: AdbTable,
                  columns: List[String],
                  distributedBy: List[String] = List(),
                  withOption: String = "",
                  ifNotExists: Boolean = false,
                  isTemporary: Boolean = false): Try[Boolean] = {
    val adbTableName = SQLSyntax.createUnsafely(adbTable.toString)
    // List("a int", "b text") folds to "a int,b text," and loses its last comma, giving "(a int,b
    // text)"; an empty list gives "()".
    val columnsMeta = SQLSyntax.createUnsafely("(" + columns.foldLeft("")((acc, entity) => acc + entity + ",").dropRight(1) + ")")
    val distributedByClause = SQLSyntax.createUnsafely(
      distributedBy match {
        case List() => ""
        // List("id") gives "DISTRIBUTED BY (id)"; an empty list leaves the clause out.
        case x => "DISTRIBUTED BY (" + x.mkString(",") + ")"
      })
    // withOption "appendonly=true" becomes "WITH (appendonly=true)"; an empty string leaves the
    // clause out.
    val withClause = SQLSyntax.createUnsafely(if (withOption.nonEmpty) "WITH (" + withOption + ")" else withOption)
    val ifNotExistsString = SQLSyntax.createUnsafely(if (ifNotExists) "IF NOT EXISTS" else "")
    val temp = SQLSyntax.createUnsafely(if (isTemporary) "temporary" else "")

    // The fragments are in place before stripMargin drops the leading margins of the template
    // lines.
    Try(
      sql"""
           | CREATE $temp TABLE $ifNotExistsString $adbTableName
           | $columnsMeta
           | $withClause
           | $distributedByClause
           |"""
        .tags("createTable")
        .stripMargin
        .execute
        .apply()
    )
  }

  /**
   * Creates a pipe-delimited CSV writable external table on the given gpfdist locations; metadata
   * comes from the argument or, when absent, from the source table, and a requested column missing
   * from it gives a Failure without sending any SQL.
   */
  def createWritableExternalTable(srcTable: AdbTable, trgTable: AdbExternalTempTableIdentifier, gpfdists: List[GpfdistLocation],
                                  columns: List[String] = List(), ids: List[String] = List(),
                                  sourceTableMetadata: Option[Map[String, String]] = Option.empty,
                                  isTemporary: Boolean = false,
                                  dropIfExists: Boolean = false)(implicit session: DBSession = this.session): Try[Boolean] = {
    // The drop's Try is discarded, so a failed drop does not stop the create; it uses the same
    // session, so it joins the caller's transaction when one is passed.
    if (dropIfExists) dropTable(trgTable, isExternal = true)
    val srcTableName = SQLSyntax.createUnsafely(srcTable.toString)
    val trgTableName = SQLSyntax.createUnsafely(trgTable.toString)
    val adbSrcTableMeta = sourceTableMetadata match {
      case Some(x) => x
      case None => getAdbTableMetadata(srcTable)
    }
    val lowerColumns = columns.map(_.toLowerCase)
    // forall is true for an empty list, so no columns means no check and the LIKE form below.
    if (!lowerColumns.forall(adbSrcTableMeta.contains)) Failure(new Throwable(s"Error retrieving metadata for $columns"))
    else {
      val columnsMeta = SQLSyntax.createUnsafely(
        columns match {
          case List() => "(LIKE " + srcTableName.value + ")"
          // Columns keep the requested order: List("ID","Name") with metadata id -> integer, name
          // -> varchar(10) gives "(id integer,name varchar(10))".
          case _ => lowerColumns.map(columnName => columnName + " " + adbSrcTableMeta(columnName)).mkString("(", ",", ")")
        })
      val location = SQLSyntax.createUnsafely(
        gpfdists match {
          case List() => ""
          // Each location is written by its own toString and the list is wrapped in parentheses.
          case _ => "(" + gpfdists.mkString(",") + ")"
        })
      val distributed = SQLSyntax.createUnsafely(
        ids match {
          case List() => ""
          // ids List("a","b") gives "DISTRIBUTED BY (a,b)"; an empty list leaves the clause out.
          case _ => s"DISTRIBUTED BY (${ids.mkString(",")})"
        })
      val temp = SQLSyntax.createUnsafely(if (isTemporary) "temporary" else "")

      Try(
        sql"""
           | CREATE WRITABLE EXTERNAL $temp TABLE $trgTableName
           | $columnsMeta
           | LOCATION $location
           | FORMAT 'CSV' (
           | DELIMITER '|'
           | NULL ''
           | ESCAPE '\'
           | QUOTE '"')
           | ENCODING 'UTF-8'
           | $distributed
           |"""
          .tags("createWritableExternalTable")
          .stripMargin
          .execute
          .apply())
    }
  }

  /**
   * Copies rows with INSERT ... SELECT and returns the inserted count; the predicate is put in as
   * raw SQL and the default "1=1" keeps every row.
   */
  def populateTable(srcTable: AdbTable, trgTable: AdbTable, wherePredicate: String = "1=1", fieldNames: List[String] = List())
                   (implicit session: DBSession = this.session): Int = {
    val srcTableName = SQLSyntax.createUnsafely(srcTable.toString)
    val trgTableName = SQLSyntax.createUnsafely(trgTable.toString)
    val where = SQLSyntax.createUnsafely(wherePredicate)
    val insertColumns = SQLSyntax.createUnsafely(
      fieldNames match {
        case List() => ""
        // With no field names the insert has no column list and selects *, so source and target
        // columns must line up by position; otherwise the same list names both sides.
        case _ => "(" + fieldNames.mkString(",") + ")"
      })
    val selectColumns = SQLSyntax.createUnsafely(
      fieldNames match {
        case List() => "*"
        case _ => fieldNames.mkString(",")
      })

    sql"""
         | INSERT INTO $trgTableName $insertColumns
         | SELECT $selectColumns
         | FROM $srcTableName
         | WHERE $where
         | """
      .tags("populateTable")
      .stripMargin
      .update
      .apply()
  }

  /**
   * Inserts the rows of the built query, read from srcTable, into trgTable and returns their count.
   */
  def populateTable(srcTable: AdbTable, trgTable: AdbTable, queryBuilder: AdbSqlQueryBuilder)(implicit session: DBSession): Int = {
    // No default session here, so calls outside the class must bring one, for example from
    // withTransaction.
    val trgTableName = SQLSyntax.createUnsafely(trgTable.toString)
    val query = SQLSyntax.createUnsafely(queryBuilder.from(srcTable.toString).build())

    sql"INSERT INTO $trgTableName $query"
      .tags("populateTable")
      .update
      .apply()
  }

  /**
   * Like createWritableExternalTable, but readable, comma-delimited with the text null as NULL and
   * CRLF line ends; the metadata argument describes the source table despite its name.
   */
  def createReadableExternalTable(srcTable: AdbTable, trgTable: AdbExternalTempTableIdentifier, gpfdists: List[GpfdistLocation],
                                  columns: List[String] = List(), trgTableMetadata: Option[Map[String, String]] = Option.empty,
                                  temporary: Boolean = false)(implicit session: DBSession = this.session): Try[Boolean] = {
    val srcTableName = SQLSyntax.createUnsafely(srcTable.toString)
    val trgTableName = SQLSyntax.createUnsafely(trgTable.toString)
    val adbSrcTableMeta = trgTableMetadata match {
      case Some(x) => x
      case None => getAdbTableMetadata(srcTable)
    }
    val lowerColumns = columns.map(_.toLowerCase)
    if (!lowerColumns.forall(adbSrcTableMeta.contains)) Failure(new Throwable(s"Error retrieving metadata for $columns"))
    else {
      val columnsMeta = SQLSyntax.createUnsafely(columns match {
        case List() => "(LIKE " + srcTableName.value + ")"
        // Columns follow the metadata's order, not the request's: List("b","a") with ListMap(a ->
        // integer, b -> text) gives "(a integer,b text)", and a column requested twice appears
        // once.
        case _ =>
          "(" + adbSrcTableMeta.filterKeys(columnName => lowerColumns.contains(columnName.toLowerCase))
            .foldLeft("")((acc, entity) => acc + entity._1 + " " + entity._2 + ",").dropRight(1) + ")"
      })
      val location = SQLSyntax.createUnsafely(gpfdists match {
        case List() => ""
        case _ => "(" + gpfdists.mkString(",") + ")"
      })
      val temp = SQLSyntax.createUnsafely(if (temporary) "temporary" else "")

      Try(
        sql"""
           | CREATE READABLE EXTERNAL $temp TABLE $trgTableName
           | $columnsMeta
           | LOCATION $location
           | FORMAT 'CSV' (
           | DELIMITER ','
           | QUOTE '"'
           | NULL 'null'
           | ESCAPE '\'
           | NEWLINE 'CRLF'
           | )
           | ENCODING 'UTF-8'
           |"""
          .tags("createReadableExternalTable")
          .stripMargin
          .execute
          .apply())
    }
  }

  /**
   * Borrows a fresh connection from this pool and runs the block in one transaction: it commits
   * when the block returns and rolls back and rethrows when it throws; the connection goes back to
   * the pool either way.
   */
  def withTransaction[A](block: DBSession => A): A = {
    using(ConnectionPool.borrow(serviceUUID)) { conn =>
      DB(conn).localTx { session =>
        block(session)
      }
    }
  }

  /**
   * External table identifiers are always dropped as external tables.
   */
  def dropTable(adbTable: AdbTable, isExternal: Boolean = false, ifExists: Boolean = true)
               (implicit session: DBSession = this.session): Try[Boolean] = {
    // cascade also drops objects that depend on the table.
    val adbTableName = SQLSyntax.createUnsafely(adbTable.toString)
    val external = SQLSyntax.createUnsafely(
      if (isExternal || adbTable.isInstanceOf[AdbExternalTempTableIdentifier]) "external" else "")
    val ifExistsClause = SQLSyntax.createUnsafely(if (ifExists) "if exists" else "")

    Try {
      sql"""drop $external table $ifExistsClause $adbTableName cascade"""
        .tags("dropTable")
        .execute
        .apply()
      // Returns true whenever no exception was thrown, because execute itself gives false for DDL.
      true
    }
  }

  /**
   * Runs on the service's own session, not a caller's transaction; Success(false) is the normal
   * result.
   */
  def truncateTable(adbTable: AdbTable): Try[Boolean] = {
    val adbTableName = SQLSyntax.createUnsafely(adbTable.toString)

    Try(
      sql"truncate table $adbTableName"
        .tags("truncateTable")
        .execute
        .apply()
    )
  }

  /**
   * ALTER TABLE ... RENAME TO takes a bare name, so only the target's table name is used and the
   * table stays in the source's schema.
   */
  def renameTable(srcTable: AdbTable, trgTable: AdbTableIdentifier): Try[Boolean] = {
    val srcTableName = SQLSyntax.createUnsafely(srcTable.toString)
    val trgTableName = SQLSyntax.createUnsafely(trgTable.tableName)

    Try(
      sql"alter table $srcTableName rename to $trgTableName"
        .tags("renameTable")
        .execute
        .apply()
    )
  }

  /**
   * LIKE copies the source's column definitions into a new empty table; Success(false) is the
   * normal result.
   */
  def copyTableMetadata(srcTable: AdbTable, trgTable: AdbTable): Try[Boolean] = {
    val srcTableName = SQLSyntax.createUnsafely(srcTable.toString)
    val trgTableName = SQLSyntax.createUnsafely(trgTable.toString)

    Try(
      sql"""
           CREATE TABLE $trgTableName
           (LIKE $srcTableName)
           """
        .tags("copyTableMetadata")
        .execute
        .apply())
  }

  /**
   * The prefix is used as the LIKE pattern as given, so callers include the wildcard themselves,
   * as in "ext_%"; tables of any schema match.
   */
  def getExternalTablesWithPrefix(tablePrefix: String): List[AdbExternalTempTableIdentifier] = {
    withSQL {
      select(InformationSchemaTable.ist.tableName)
        .from(InformationSchemaTable.as(InformationSchemaTable.ist))
        .where
        .like(InformationSchemaTable.ist.tableName, tablePrefix)
    }
      .tags("getExternalTablesWithPrefix")
      .map { r =>
        AdbExternalTempTableIdentifier(r.string(1))
      }
      .list()
      .apply()
  }

  /**
   * Every drop is attempted before the results are checked: with three tables and the second
   * failing, the other two are already dropped and Left(List(e2)) is returned.
   */
  def dropExternalTables(tablePrefix: String): Either[List[Throwable], List[Boolean]] = {
    val extTables = getExternalTablesWithPrefix(tablePrefix)
    val results = extTables.map(dropTable(_, isExternal = true))

    Try(Right(results.map(_.get)))
      .getOrElse(Left(results.collect { case Failure(e) => e }))
  }

  /**
   * Maps column name to type text in ordinal order; with sizable the CASE puts back sizes that
   * information_schema keeps apart, so character varying with length 20 becomes "varchar(20)" and
   * numeric with precision 10 and null scale becomes "numeric(10,0)". An unknown table gives an
   * empty map.
   */
  def getAdbTableMetadata(adbTable: AdbTable, sizable: Boolean = true): Map[String, String] = {
    val dataTypeSized = if (sizable)
      SQLSyntax.createUnsafely(
        s"""
          CASE WHEN ${InformationSchemaColumn.isc.dataType.value}='character varying' THEN
            CASE WHEN ${InformationSchemaColumn.isc.characterMaximumLength.value} IS NOT NULL THEN 'varchar('||${InformationSchemaColumn.isc.characterMaximumLength.value}||')'
            ELSE 'varchar' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='character' THEN
            CASE WHEN ${InformationSchemaColumn.isc.characterMaximumLength.value} IS NOT NULL THEN 'character('||${InformationSchemaColumn.isc.characterMaximumLength.value}||')'
            ELSE 'character' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='bit' THEN
            CASE WHEN ${InformationSchemaColumn.isc.characterMaximumLength.value} IS NOT NULL THEN 'bit('||${InformationSchemaColumn.isc.characterMaximumLength.value}||')'
            ELSE 'bit' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='varbit' THEN
            CASE WHEN ${InformationSchemaColumn.isc.characterMaximumLength.value} IS NOT NULL THEN 'varbit('||${InformationSchemaColumn.isc.characterMaximumLength.value}||')'
            ELSE 'varbit' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='numeric' THEN
            CASE WHEN ${InformationSchemaColumn.isc.numericPrecision.value} IS NOT NULL THEN 'numeric('||${InformationSchemaColumn.isc.numericPrecision.value}||','||coalesce(${InformationSchemaColumn.isc.numericScale.value},0)||')'
            ELSE 'numeric' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='timestamp without time zone' THEN
            CASE WHEN ${InformationSchemaColumn.isc.datetimePrecision.value} IS NOT NULL THEN 'timestamp('||${InformationSchemaColumn.isc.datetimePrecision.value}||')'
            ELSE 'timestamp' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='timestamp with time zone' THEN
            CASE WHEN ${InformationSchemaColumn.isc.datetimePrecision.value} IS NOT NULL THEN 'timestamptz('||${InformationSchemaColumn.isc.datetimePrecision.value}||')'
            ELSE 'timestamptz' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='time without time zone' THEN
            CASE WHEN ${InformationSchemaColumn.isc.datetimePrecision.value} IS NOT NULL THEN 'time('||${InformationSchemaColumn.isc.datetimePrecision.value}||')'
            ELSE 'time' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='time with time zone' THEN
            CASE WHEN ${InformationSchemaColumn.isc.datetimePrecision.value} IS NOT NULL THEN 'timetz('||${InformationSchemaColumn.isc.datetimePrecision.value}||')'
            ELSE 'timetz' END
          WHEN ${InformationSchemaColumn.isc.dataType.value}='bit varying' THEN
            CASE WHEN ${InformationSchemaColumn.isc.characterMaximumLength.value} IS NOT NULL THEN 'bit varying('||${InformationSchemaColumn.isc.characterMaximumLength.value}||')'
            ELSE 'bit varying' END
          ELSE ${InformationSchemaColumn.isc.dataType.value} END as data_type_sized
          """)
    else InformationSchemaColumn.isc.dataType

    val result = withSQL {
      select(InformationSchemaColumn.isc.columnName, dataTypeSized)
        .from(InformationSchemaColumn.as(InformationSchemaColumn.isc))
        .where(
          sqls.toAndConditionOpt(
            adbTable match {
              case table: AdbTableIdentifier => Option(sqls.eq(InformationSchemaColumn.isc.tableSchema, table.schemaName))
              case _: AdbExternalTempTableIdentifier => Option.empty
            },
            Option(sqls.eq(InformationSchemaColumn.isc.tableName, adbTable.tableName))
          )
        )
        .orderBy(InformationSchemaColumn.isc.ordinalPosition)
    }
      .tags("getAdbTableMetadata")
      .map(rs => (rs.string(1), rs.string(2))).list.apply()
    // The ListMap keeps the query's ordinal order, which the readable external table's column list
    // follows.
    ListMap(result: _*)
  }

  /**
   * Returns the java.sql.Types code of each column; JDBC treats the schema and table arguments as
   * LIKE patterns, so an underscore in a name also matches any single character, and an external
   * temp identifier passes an empty schema.
   */
  def getJdbcTableMetadata(adbTable: AdbTable): List[Int] = {
    val adbSchemaName = adbTable match {
      case AdbTableIdentifier(schemaName, _) => schemaName
      case _: AdbExternalTempTableIdentifier => ""
    }
    val adbTableName = adbTable.tableName

    using(ConnectionPool.borrow(serviceUUID)) { conn =>
      val metadata = conn.getMetaData.getColumns(null, adbSchemaName, adbTableName, "%")
      val result = ListBuffer[Int]()

      while (metadata.next()) {
        val dataType = metadata.getInt("DATA_TYPE")
        result += dataType
      }
      result.toList
    }
  }

  /**
   * Builds the Spark schema from JDBC column metadata; a column is non-nullable only when
   * IS_NULLABLE is exactly "NO", and a type AdbDialect cannot map throws.
   */
  def getSparkTableMetadata(adbTable: AdbTable): StructType = {
    val adbSchemaName = adbTable match {
      case AdbTableIdentifier(schemaName, _) => schemaName
      case _: AdbExternalTempTableIdentifier => ""
    }
    val adbTableName = adbTable.tableName

    using(ConnectionPool.borrow(serviceUUID)) { conn =>
      val metadata = conn.getMetaData.getColumns(null, adbSchemaName, adbTableName, "%")
      val result = ListBuffer[StructField]()
      while (metadata.next()) {
        val columnName = metadata.getString("COLUMN_NAME")
        val dataType = metadata.getInt("DATA_TYPE")
        val typeName = metadata.getString("TYPE_NAME")
        val size = metadata.getInt("COLUMN_SIZE")
        val scale = metadata.getInt("DECIMAL_DIGITS")
        val nullable = metadata.getString("IS_NULLABLE") match {
          case "NO" => false
          case _ => true
        }
        //We need add matadata for origin Catalog Type
        //Read about using scale metadata for tip in PostgresDialect implementation
        val metadataBuilder = new MetadataBuilder().putLong("scale", scale)
        AdbDialect.getCatalystType(dataType, typeName, size, metadataBuilder) match {
          case None => throw new UnsupportedDataTypeException("Type " + dataType)
          case Some(x) => result += StructField(columnName, x, nullable)
        }
      }

      StructType(result.toArray)
    }
  }

  /**
   * Prepares the query only to read its result metadata; the display size stands in for the column
   * size and the one returned field keeps StructField's default nullability.
   */
  def getSparkColumnMetadata(srcTable: AdbTable, columnName: String): StructType = {
    val query = s"SELECT $columnName FROM $srcTable LIMIT 1"

    using(ConnectionPool.borrow(serviceUUID)) { conn =>
      val statement = conn.prepareStatement(query).getMetaData

      val dataType = statement.getColumnType(1)
      val typeName = statement.getColumnTypeName(1)
      val size = statement.getColumnDisplaySize(1)
      val scale = statement.getScale(1)

      val metadataBuilder = new MetadataBuilder().putLong("scale", scale)
      AdbDialect.getCatalystType(dataType, typeName, size, metadataBuilder) match {
        case None => throw new UnsupportedDataTypeException("Type " + statement.getColumnTypeName(1))
        case Some(x) => StructType(List(StructField(columnName, x)))
      }
    }
  }

  /**
   * EXPLAIN with format json returns one row holding a JSON array with one plan object, and the
   * head of that array is returned; a missing row or text that does not parse falls back to "[]"
   * or its string form and gives None.
   */
  def getQueryPlan(srcTable: AdbTable, sqlQueryBuilder: AdbSqlQueryBuilder): Option[Map[Any, Any]] = {
    val query = SQLSyntax.createUnsafely(sqlQueryBuilder.from(srcTable.toString).build())
    val queryPlan = sql"""
                         | EXPLAIN ( analyze off, format json )
                         | $query
        """
      .tags("getQueryPlan")
      .stripMargin
      .map(rs => rs.string(1))
      .single()
      .apply()
      .getOrElse("[]")

    JSON.parseFull(queryPlan).getOrElse("[]") match {
      case x if x.isInstanceOf[List[Any]] => x.asInstanceOf[List[Map[Any, Any]]].headOption
      case x if x.isInstanceOf[Map[Any, Any]] && x.asInstanceOf[Map[Any, Any]].nonEmpty => Option(x.asInstanceOf[Map[Any, Any]])
      case _ => Option.empty[Map[Any, Any]]
    }
  }

  /**
   * The row count the planner estimates for the top node of the query's plan.
   */
  def getPlanRowsFromQueryPlan(srcTable: AdbTable, sqlQueryBuilder: AdbSqlQueryBuilder): Option[Long] =
    // Scala's JSON parser reads numbers as Double, so [{"Plan": {"Plan Rows": 1000.0}}] gives
    // Some(1000); a missing or non-map "Plan" gives None.
    getQueryPlan(srcTable, sqlQueryBuilder)
      .flatMap(_.get("Plan"))
      .collect { case plan: Map[Any, Any] @unchecked => plan.get("Plan Rows") }
      .flatten
      .collect { case rows: Double => rows.toLong }

  /**
   * Reads distribution key columns from policies of type 'p', for regular tables only and never
   * for partition children; a table without such a policy gives Some(Nil), and None means the
   * query failed.
   */
  def getDistributionColumns(adbTable: AdbTable): Option[List[String]] = {
    val whereSchemaClause = adbTable match {
      case table: AdbTableIdentifier => sqls"AND  n.nspname = ${table.schemaName}"
      case _: AdbExternalTempTableIdentifier => SQLSyntax.createUnsafely("")
    }
    Try{
        sql"""
           |WITH dpo AS
           |(
           |  SELECT d.localoid, d.policytype, distkey.distkey, distkey.ordinality
           |   FROM gp_distribution_policy d, unnest(distkey) WITH ORDINALITY distkey
           |   WHERE d.policytype = 'p'
           |)
           | SELECT a.attname
           | FROM pg_class c
           | JOIN pg_namespace n ON n.oid = c.relnamespace
           | JOIN dpo ON dpo.localoid = c.oid
           | LEFT JOIN pg_partition_rule pr ON pr.parchildrelid = c.oid
           | LEFT JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = dpo.distkey
           | WHERE c.relkind = 'r'
           |   AND c.relname = ${adbTable.tableName}
           |   AND pr.parchildrelid IS NULL
           |   $whereSchemaClause
           |"""
        .tags("getDistributionColumns")
        .stripMargin
        .map(result => result.string(1))
        .list()
        .apply()
      }.toOption
  }

  /**
   * Each reloptions entry comes back as its own row in "key=value" form; a table with no options
   * gives Some(Nil), and None means the query failed.
   */
  def getStorageParameters(adbTable: AdbTable): Option[List[String]] = {
    val whereSchemaClause = adbTable match {
      case table: AdbTableIdentifier => sqls"AND n.nspname = ${table.schemaName}"
      case _: AdbExternalTempTableIdentifier => SQLSyntax.createUnsafely("")
    }
    Try{
        sql"""
           |SELECT unnest(c.reloptions)
           | FROM pg_class c
           | JOIN pg_namespace n ON n.oid = c.relnamespace
           | WHERE c.relname = ${adbTable.tableName}
           | $whereSchemaClause
           |"""
        .tags("getStorageParameters")
        .stripMargin
        .map(result => result.string(1))
        .list()
        .apply()
      }.toOption
  }

  /**
   * min and max are read as strings and keep the builder's predicates; when the built query has no
   * GROUP BY, an empty input still returns one row with both bounds null, so the exception is
   * reached only when no row comes back.
   */
  def getColumnBounds(tableName: AdbTable, columnName: String, queryBuilder: AdbSqlQueryBuilder): AdbTableColumnBounds = {
    val query = SQLSyntax.createUnsafely(queryBuilder
      .select(s"min($columnName) as min", s"max($columnName) as max")
      .from(tableName.toString)
      .build())

    sql"$query"
      .tags("getColumnBounds")
      .map(rs => (rs.string("min"), rs.string("max")))
      .single()
      .apply() match {
      case Some(x) => AdbTableColumnBounds(x._1, x._2)
      case None => throw new RuntimeException(s"Partition column '$columnName' values are undefined")
    }
  }

  /**
   * Each distinct value, read as a string, becomes one entry, in the order the database returns
   * them.
   */
  def getColumnDistinctValues(srcTable: AdbTable, columnName: String, queryBuilder: AdbSqlQueryBuilder): List[AdbTableColumnDistinctValue] = {
    val query = SQLSyntax.createUnsafely(queryBuilder
      .select(s"DISTINCT($columnName) as val")
      .from(srcTable.toString)
      .build())

    sql"$query"
      .tags("getColumnDistinctValues")
      .map(rs => AdbTableColumnDistinctValue(rs.get[String]("val")))
      .list()
      .apply()
  }

  /**
   * Counts the rows the built query returns, limit and offset included.
   */
  def getCount(srcTable: AdbTable, queryBuilder: AdbSqlQueryBuilder): Long = {
    // The built query becomes a subquery under count(1), so its own limit and ordering stay
    // inside; a missing row counts as 0.
    val query = SQLSyntax.createUnsafely(AdbSqlQueryBuilder()
      .select("count(1)")
      .fromSubQuery(queryBuilder.from(srcTable.toString).build())
      .build())

    sql"$query"
      .tags("getCount")
      .map(rs => rs.long(1))
      .single()
      .apply()
      .getOrElse(0)
  }

  /**
   * Executes the raw query on a connection borrowed from this pool; the whole result is held in
   * memory, and the true argument makes every schema field nullable whatever the database reports.
   */
  def extractData(query: String): (Iterator[Row], StructType) = {
    using(ConnectionPool.borrow(serviceUUID)) { conn =>
      using(conn.prepareStatement(query)) { statement =>
        using(statement.executeQuery()) { rs =>
          val schema = JdbcUtils.getSchema(rs, AdbDialect, true)

          // the rows are read before the connection goes back to the pool
          (JdbcUtils.resultSetToRows(rs, schema).toList.iterator, schema)
        }
      }
    }
  }

  /**
   * The schema of the rows the aggregate query returns, read from its result metadata.
   */
  def extractSchemaFromAggQuery(tableName: String, groupBys: Array[String], aggregates: Array[String]): StructType = {
    // The "1=0" predicate keeps the query from returning rows while its result metadata still
    // describes the columns; with groupBys ["a"] and aggregates sum(x), sum(y), the fields come
    // out as a, then the two aggregate fields with _0 and _1 appended to their names.
    val query = AdbSqlQueryBuilder()
      .select((groupBys ++ aggregates).toList)
      .from(tableName)
      .withCompiledPredicates("1=0")
      .withGroupByColumns(groupBys)
      .build()

    using(ConnectionPool.borrow(serviceUUID)) { conn =>
      using(conn.prepareStatement(query)) { statement =>
        using(statement.executeQuery()) { rs =>
          // each aggregate gets a name of its own (sum_0, sum_1), as the external table of a gpfdist read needs
          StructType(JdbcUtils.getSchema(rs, AdbDialect).zipWithIndex.map { case (field, i) =>
            if (i < groupBys.length) field else field.copy(name = s"${field.name}_${i - groupBys.length}")
          })
        }
      }
    }
  }

  /**
   * The get throws when no row comes back.
   */
  def getDatabaseName: String =
    sql"SELECT current_database()"
      .tags("getDatabaseName")
      .map(_.string(1))
      .single()
      .apply()
      .get

  /**
   * Runs raw SQL as an update on the service session and drops the affected-row count.
   */
  def executeUpdateQuery(query: String): Unit = {
    SQL(s"$query")
      .tags("executeUpdateQuery")
      .executeUpdate()
      .apply()
  }

  /**
   * Groups every (schema, table) pair in information_schema.tables by schema; lists keep the row
   * order, the map has no set order.
   */
  def getTablesList: Map[String, List[String]] = {
    val result = withSQL {
      select(InformationSchemaTable.ist.tableSchema, InformationSchemaTable.ist.tableName)
        .from(InformationSchemaTable.as(InformationSchemaTable.ist))
    }
      .tags("getTablesList")
      .map(rs => (rs.string(1), rs.string(2)))
      .list()
      .apply()

    result.groupBy(_._1).map { case (k, v) => k -> v.map(_._2) }
  }

  /**
   * Runs raw SQL and turns each row into a column-label map, holding the whole result in memory.
   */
  def executeCustomSqlCode(query: String): List[Map[String, Any]] = {
    SQL[Map[String, Any]](s"$query")
      .tags("executeCustomSqlCode")
      .map(_.toMap())
      .list()
      .apply()
  }
}

/**
 * Holds the shared state of all debug services in the JVM.
 */
object JdbcService {
  /**
   * Counts debug services with a live pool; joinDebugPool raises it and stop lowers it, so the
   * pool closes when it returns to zero.
   */
  private val debugServices = new AtomicInteger()

  // The first service in debug mode opens the shared debug pool and the others borrow from it, as
  // adding it again would close the pool under a service that is still logging through it
  private def joinDebugPool(url: String, user: String, password: String, settings: ConnectionPoolSettings): Unit =
    // Takes the same lock as stop, so counting and opening happen as one step.
    synchronized {
      debugServices.incrementAndGet()
      if (!ConnectionPool.isInitialized("debugPool"))
        ConnectionPool.add("debugPool", url, user, password, settings)
    }

  /**
   * Builds the context from connector options and hands it to the auxiliary constructor.
   */
  def apply(options: GenericConnectorOptions): JdbcService = new JdbcService(JdbcContext(options))
}
