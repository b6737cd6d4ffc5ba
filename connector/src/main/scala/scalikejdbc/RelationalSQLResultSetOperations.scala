/*
 * Helpers for queries that return rows: one reduces a row list to at most one row, the other runs
 * a query in a suitable session.
 */
package scalikejdbc

trait RelationalSQLResultSetOperations[Z] {

  def toSingle(rows: Iterable[Z]): Option[Z] = if (rows.size > 1) {
    throw new TooManyRowsException(1, rows.size)
  } else {
    rows.headOption
  }

  /**
   * Auto sessions run in read-only DB mode, and named ones keep their name and settings; any
   * exception goes to OneToXSQL.handleException.
   */
  protected def executeQuery[R](session: DBSession)(op: DBSession => R): R = try {
    session match {
      case AutoSession | ReadOnlyAutoSession => DB.readOnly(op)
      case s: NamedAutoSession => NamedDB(s.name, s.settings).readOnly(op)
      case s: ReadOnlyNamedAutoSession => NamedDB(s.name, s.settings).readOnly(op)
      case _ => op(session)
    }
  } catch {
    case e: Exception => OneToXSQL.handleException(e)
  }
}
