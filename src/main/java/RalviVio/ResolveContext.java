package RalviVio;

/**
 * The configuration a connection resolves its queries and metadata with: the catalog and schema
 * it works in, its dialect and its flags.
 */
public class ResolveContext extends ConnectionConfig {
  private SqlDialect dialect;
  private ErrorLogger logger = new ErrorLogger(null);

  public ConnectionState getConnectionState() {
    return new ConnectionState(getProperty("catalog"), getProperty("schema"), getProperties(),
        dialect);
  }

  public ErrorLogger getLogger() {
    return logger;
  }

  public void setLogger(ErrorLogger logger) {
    this.logger = logger;
  }

  public void setDialect(SqlDialect dialect) {
    this.dialect = dialect;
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
