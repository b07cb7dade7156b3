/*
 * Defines a connection as a chain link whose default methods forward each call to getDelegate and
 * fall back to a neutral answer when it returns null. At the chain's end, lists come back empty,
 * metadata and key rows null and counts zero. In that case the connection also counts as connected
 * and in auto-commit, its isolation is TRANSACTION_NONE, and running a query fails. A link
 * overrides only what it handles, and everything else passes down unchanged. Parents are not kept
 * by default: getParent is null and setParent ignores its argument.
 */
package RalviVio;

/**
 * A connection to a data source, and a link of a chain of connections: each method a link does
 * not implement goes to the link it wraps (getDelegate), or gives an empty answer at the end of
 * the chain.
 */
public interface Connection extends ModelNode {
  /**
   * The connection this one wraps, or null at the end of the chain.
   */
  default Connection getDelegate() throws Exception {
    // Returning null makes this link the end of the chain, so every forwarding default below takes
    // its fallback branch.
    return null;
  }

  @Override
  default ModelNode getParent() {
    return null;
  }

  @Override
  default void setParent(ModelNode parent) {
  }

  default void open() throws Exception {
    if (getDelegate() != null) getDelegate().open();
  }

  default void close() throws Exception {
    if (getDelegate() != null) getDelegate().close();
  }

  default void reset() throws Exception {
    if (getDelegate() != null) getDelegate().reset();
  }

  default void flush() throws Exception {
    if (getDelegate() != null) getDelegate().flush();
  }

  /**
   * With no delegate the answer is true, so a lone link counts as connected; otherwise the
   * delegate decides.
   */
  default boolean isConnected() throws Exception {
    return getDelegate() == null || getDelegate().isConnected();
  }

  /**
   * The number of queries the connection is running.
   */
  default int getCount() throws Exception {
    return getDelegate() == null ? 0 : getDelegate().getCount();
  }

  /**
   * Hands a source of settings down the chain: each link takes it as its connection source.
   */
  default void addSource(ConnectionSource source) throws Exception {
    // The source is set on this link before the call goes on, so each link from here down holds
    // the same source.
    setConnectionSource(source);
    if (getDelegate() != null) getDelegate().addSource(source);
  }

  default void setConnectionSource(ConnectionSource source) {
  }

  default void setContext(ConnectionState context) {
  }

  default ConnectionState getContext() {
    return null;
  }

  default DatabaseMetaDataInfo getDatabaseMetaData() throws Exception {
    return getDelegate() == null ? null : getDelegate().getDatabaseMetaData();
  }

  default void setFunctions(ConnectionConfig functions) {
    // setFunctions declares no checked exception, so a failure from getDelegate or further down
    // the chain is wrapped in ApiException.
    try {
      if (getDelegate() != null) getDelegate().setFunctions(functions);
    } catch (Exception e) {
      throw new ApiException(e);
    }
  }

  default DbOptions getOptions() {
    try {
      // Each call that reaches the chain's end builds a new DbOptions.
      return getDelegate() == null ? new DbOptions() : getDelegate().getOptions();
    } catch (Exception e) {
      throw new ApiException(e);
    }
  }

  default ResultRows executeQuery(ResultNode query, ParameterList parameters, int executionMode)
      throws Exception {
    // At the chain's end no link has run the query, so the error names the query's SQL text; query
    // must then be non-null.
    if (getDelegate() == null) {
      throw new FunctionException("Connection", "The connection cannot run the query: "
          + query.getSql().getText());
    }
    return getDelegate().executeQuery(query, parameters, executionMode);
  }

  /** What the connection allows: here all operations, on one connection. */
  default ConnectionInfo getInfo() {
    // Not forwarded: a link returns a new ConnectionInfo unless it overrides this.
    return new ConnectionInfo();
  }

  default String[] getCatalogs() throws Exception {
    // Empty arrays rather than null at the chain's end, so callers can loop without a null check.
    return getDelegate() == null ? new String[0] : getDelegate().getCatalogs();
  }

  default SchemaInfo[] getSchemas(String catalog) throws Exception {
    return getDelegate() == null ? new SchemaInfo[0] : getDelegate().getSchemas(catalog);
  }

  default String[] getTableTypes() throws Exception {
    return getDelegate() == null ? new String[0] : getDelegate().getTableTypes();
  }

  default TableInfo[] getTables(String catalog, String schema, String mask) throws Exception {
    return getDelegate() == null ? new TableInfo[0] : getDelegate().getTables(catalog, schema, mask);
  }

  default TableInfo[] getViews(String catalog, String schema, String mask) throws Exception {
    return getDelegate() == null ? new TableInfo[0] : getDelegate().getViews(catalog, schema, mask);
  }

  default FieldDescription[] getColumns(String catalog, String schema, String table)
      throws Exception {
    return getDelegate() == null ? new FieldDescription[0]
        : getDelegate().getColumns(catalog, schema, table);
  }

  default IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
    return getDelegate() == null ? new IndexInfo[0] : getDelegate().getIndexes(catalog, schema, table);
  }

  default ProcedureInfo[] getProcedures(String catalog, String schema, String mask)
      throws Exception {
    return getDelegate() == null ? new ProcedureInfo[0]
        : getDelegate().getProcedures(catalog, schema, mask);
  }

  default ParameterDefinition[] getProcedureParameters(String catalog, String schema,
      String procedure) throws Exception {
    return getDelegate() == null ? new ParameterDefinition[0]
        : getDelegate().getProcedureParameters(catalog, schema, procedure);
  }

  default PrivilegeInfo[] getTablePrivileges(String catalog, String schema, String table)
      throws Exception {
    return getDelegate() == null ? new PrivilegeInfo[0]
        : getDelegate().getTablePrivileges(catalog, schema, table);
  }

  default ResultRows getPrimaryKeys(ResultNode node) throws Exception {
    // Unlike the metadata arrays, key and index rows come back null at the chain's end.
    return getDelegate() == null ? null : getDelegate().getPrimaryKeys(node);
  }

  default ResultRows getIndexInfo(ResultNode node, ParameterList params, int unique)
      throws Exception {
    return getDelegate() == null ? null : getDelegate().getIndexInfo(node, params, unique);
  }

  default boolean getAutoCommit() throws Exception {
    // Auto-commit is reported as on when there is no delegate.
    return getDelegate() == null || getDelegate().getAutoCommit();
  }

  default void setAutoCommit(boolean autoCommit) throws Exception {
    if (getDelegate() != null) getDelegate().setAutoCommit(autoCommit);
  }

  default void beginTransaction() throws Exception {
    if (getDelegate() != null) getDelegate().beginTransaction();
  }

  default void commitTransaction() throws Exception {
    if (getDelegate() != null) getDelegate().commitTransaction();
  }

  default void rollbackTransaction() throws Exception {
    if (getDelegate() != null) getDelegate().rollbackTransaction();
  }

  default int getIsolationLevel() throws Exception {
    // TRANSACTION_NONE is the JDBC constant for no transaction support.
    return getDelegate() == null ? java.sql.Connection.TRANSACTION_NONE
        : getDelegate().getIsolationLevel();
  }

  default void setIsolationLevel(int level) throws Exception {
    if (getDelegate() != null) getDelegate().setIsolationLevel(level);
  }
}
