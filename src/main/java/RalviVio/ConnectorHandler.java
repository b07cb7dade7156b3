/*
 * Metadata lookups and procedure calls go straight to the connector, while queries and updates go
 * through the chain built in the constructor. open and close act on the connector alone, and flush
 * does nothing. Both connection types get the same chain. Statements are not prepared or fetched
 * here: prepare returns its statement unchanged, and fetchResults and getServerInfo return null.
 */
package RalviVio;

/**
 * Serves a user database through a connector, the way MySqlHandler serves INFORMATION_SCHEMA:
 * queries pass a chain of connections, the connector → LoggingTransport → ExecModel, which
 * evaluates selects itself on the connector's tables and hands other statements to it. It is the
 * root of that chain, whose top runs the rows of a keyed UPDATE (UPDATE t USE INDEX (k) ...).
 */
final class ConnectorHandler extends BackendConnection implements RootModel {
  public static final String PROVIDER_NAME = "JDBC";

  private final JdbcConnector connector;
  private final Connection queryProcessor;

  ConnectorHandler(String connectionString, Connection connector) throws Exception {
    super(PROVIDER_NAME, connectionString);
    // The cast needs a JdbcConnector or a subclass, such as the AccessConnector that
    // ConnectionFactory may build; any other Connection fails here.
    this.connector = (JdbcConnector) connector;
    Connection chain = new ExecModel(new LoggingTransport(connector));
    // An empty function configuration is handed down the chain before any query runs.
    chain.setFunctions(new ConnectionConfig());
    // Making this handler the parent of the chain's top ties the chain to its root model.
    chain.setParent(this);
    queryProcessor = chain;
  }

  @Override
  public Connection getConnection(ConnectionType type) {
    // QUERY and UPDATE get the same chain.
    return queryProcessor;
  }

  @Override
  public ModelNode getParent() {
    return null;
  }

  @Override
  public void setParent(ModelNode parent) {
  }

  @Override
  public void open() throws Exception {
    connector.open();
  }

  @Override
  public void close() throws Exception {
    connector.close();
  }

  @Override
  public void flush() throws Exception {
  }

  @Override
  public String[] getCatalogs() throws Exception {
    return connector.getCatalogs();
  }

  @Override
  public SchemaInfo[] getSchemas(String catalog) throws Exception {
    return connector.getSchemas(catalog);
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema) throws Exception {
    return connector.getTables(catalog, schema, null);
  }

  @Override
  public TableInfo[] getViews(String catalog, String schema) throws Exception {
    return connector.getViews(catalog, schema, null);
  }

  @Override
  public FieldDescription[] getColumns(String catalog, String schema, String table) throws Exception {
    return connector.getColumns(null, null, table);
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema) throws Exception {
    return connector.getProcedures(null, null, null);
  }

  @Override
  public ParameterDefinition[] getProcedureParameters(String catalog, String schema, String procedure)
      throws Exception {
    return connector.getProcedureParameters(null, null, procedure);
  }

  @Override
  public ResultRows executeQuery(SqlStatement statement, ParameterList parameters, int timeout)
      throws Exception {
    // Each statement is wrapped in a fresh ResultNode before it enters the chain, and the caller's
    // timeout goes in as the chain's executionMode argument.
    return queryProcessor.executeQuery(new ResultNode(statement, 1), parameters, timeout);
  }

  @Override
  public int executeUpdate(SqlStatement statement, ParameterList parameters) throws Exception {
    // Runs with mode 0, closes the rows and returns only their update count; the rows themselves
    // are not handed back.
    ResultRows rows = queryProcessor.executeQuery(new ResultNode(statement, 1), parameters, 0);
    rows.close();
    return rows.getUpdateCount();
  }

  @Override
  public ResultRows fetchResults(SqlStatement statement, ParameterList parameters) throws Exception {
    return null;
  }

  @Override
  public SqlStatement prepare(SqlStatement statement, ParameterList parameters) throws Exception {
    return statement;
  }

  @Override
  public ServerInfo getServerInfo() throws Exception {
    return null;
  }

  @Override
  public ResultRows executeProcedure(SqlStatement procedure, ParameterList parameters) throws Exception {
    // Procedures skip the chain and run on the connector directly.
    return connector.executeProcedure(procedure, parameters);
  }
}
