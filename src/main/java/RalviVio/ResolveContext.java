package RalviVio;

/**
 * The configuration a connection resolves its queries and metadata with: the catalog and schema
 * it works in, its dialect and its flags.
 */
public class ResolveContext extends ConnectionConfig {
  private SqlDialect dialect;
  private Connection connection;
  private ConnectionCaches caches;
  private BulkRowsTable table;

  public ConnectionState getConnectionState() {
    return new ConnectionState(getProperty("catalog"), getProperty("schema"), getProperties(),
        dialect);
  }

  /**
   * The connection that resolves with this context; opened first when open is set.
   */
  public Connection getConnection(boolean open) throws Exception {
    if (open && connection != null && !connection.isConnected()) {
      connection.open();
    }
    return connection;
  }

  /** The connection that runs the statement (null for any): the context's connection. */
  public Connection getConnection(ParsedStatement statement) {
    return connection;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  /**
   * The settings as a connection string; passwords only when withSecrets is set, empty values
   * only when withEmpty is.
   */
  public String getConnectionString(boolean withSecrets, boolean withEmpty) {
    PropertyBuilder builder = new PropertyBuilder();
    getProperties().forEach((name, value) -> {
      if ((withSecrets || !name.toLowerCase().contains("password")) && (withEmpty || !value.isEmpty())) {
        builder.add(name, value);
      }
    });
    return builder.build();
  }

  /**
   * Where the program keeps its files for this connection: the Location setting, or else the
   * directory "backend" in the user's home.
   */
  public ProgramEnvironment getEnvironment() {
    return new ProgramEnvironment(getProperty("Location"));
  }

  /** Writes dates in the DateFormat setting, by default yyyy-MM-dd HH:mm:ss. */
  public DateFormatter getDateFormatter() {
    String pattern = getProperty("DateFormat");
    return new DateFormatter(StringUtil.isEmpty(pattern) ? "yyyy-MM-dd HH:mm:ss" : pattern);
  }

  /** The local databases of the connection, made the first time. */
  public synchronized ConnectionCaches getConnectionCaches() {
    if (caches == null) {
      try {
        caches = new ConnectionCaches(this);
      } catch (Exception e) {
        throw new FunctionException("cache", ExceptionUtils.getMessage(e));
      }
    }
    return caches;
  }

  /** The staged rows and results of the connection's local databases. */
  public synchronized BulkRowsTable getTable() {
    if (table == null) {
      table = new BulkRowsTable(this);
    }
    return table;
  }

  public void log(String message, int level) {
    getLogger().log(level, "", "{0}", new String[] { message });
  }

  public boolean getBooleanProperty(String name, boolean defaultValue) {
    return StringUtil.toBoolean(getProperty(name), defaultValue);
  }

  public DatabaseMetaDataInfo getMetaData() {
    return new DatabaseMetaDataInfo(getBooleanProperty(OptionKeys.storesUpperCaseIdentifiers, false),
        getBooleanProperty(OptionKeys.storesLowerCaseIdentifiers, false));
  }

  /**
   * Whether queries go to the data source as they are, without local evaluation.
   */
  public boolean isPassThrough() {
    return getBooleanProperty(OptionKeys.queryPassthrough, false);
  }
}
