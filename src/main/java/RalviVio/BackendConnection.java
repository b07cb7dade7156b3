package RalviVio;

/**
 * A connection of the server to the data behind one database: an engine (its provider name) and
 * the connection string it was opened with. The two-name getTables and getViews take a catalog
 * and a schema; the three-name metadata calls take a catalog, a schema and a table or procedure.
 */
public abstract class BackendConnection {
  private final String providerName;
  private final String connectionString;

  protected BackendConnection(String providerName, String connectionString) {
    this.providerName = providerName;
    this.connectionString = connectionString;
  }

  public String getConnectionString() {
    return connectionString;
  }

  public abstract void open() throws Exception;

  public abstract void close() throws Exception;

  public abstract void flush() throws Exception;

  public abstract String[] getCatalogs() throws Exception;

  public abstract SchemaInfo[] getSchemas(String catalog) throws Exception;

  public abstract TableInfo[] getTables(String catalog, String schema) throws Exception;

  public abstract TableInfo[] getViews(String catalog, String schema) throws Exception;

  public abstract FieldDescription[] getColumns(String catalog, String schema, String table)
      throws Exception;

  public abstract ProcedureInfo[] getProcedures(String catalog, String schema) throws Exception;

  public abstract ParameterDefinition[] getProcedureParameters(String catalog, String schema,
      String procedure) throws Exception;

  public abstract ResultRows executeQuery(SqlStatement statement, ParameterList parameters,
      int timeout) throws Exception;

  public abstract int executeUpdate(SqlStatement statement, ParameterList parameters)
      throws Exception;

  /**
   * The next results of a statement that gave several, or null when there are no more.
   */
  public abstract ResultRows fetchResults(SqlStatement statement, ParameterList parameters)
      throws Exception;

  public abstract SqlStatement prepare(SqlStatement statement, ParameterList parameters)
      throws Exception;

  public abstract ServerInfo getServerInfo() throws Exception;

  /**
   * Runs a stored procedure (the statement names it) with its parameters; a backend without
   * procedures refuses.
   */
  public ResultRows executeProcedure(SqlStatement procedure, ParameterList parameters)
      throws Exception {
    throw new FunctionException("Connection", ErrorFactory.formatMessage(
        "The database has no stored procedure '{0}'.", procedure.getText()));
  }
}
