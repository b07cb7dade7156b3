package RalviVio;

import java.sql.CallableStatement;

/**
 * A result set: built from the metadata of a backend connection, with its columns, or read from
 * a stored procedure call a connector ran.
 */
public abstract class BaseResultSet {
  protected final BackendConnection metadata;
  protected final ColumnInfo[] valueType;
  protected final CallableStatement statement;
  protected final JdbcConnector connector;

  protected BaseResultSet(BackendConnection metadata, ColumnInfo[] columns) {
    this.metadata = metadata;
    this.valueType = columns;
    this.statement = null;
    this.connector = null;
  }

  protected BaseResultSet(CallableStatement statement, JdbcConnector connector) {
    this.metadata = null;
    this.valueType = null;
    this.statement = statement;
    this.connector = connector;
  }

  /**
   * The rows: here, those of the call's current result, read the connector's way.
   */
  public ResultRows getRows() throws Exception {
    return new JdbcRows(statement, statement.getResultSet(), connector);
  }

  /**
   * Forgets the rows built, so that the next getRows reads them again.
   */
  public void reset() throws Exception {
  }
}
