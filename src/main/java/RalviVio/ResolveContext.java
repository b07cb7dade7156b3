package RalviVio;

/**
 * The configuration a connection resolves its queries and metadata with: the catalog and schema
 * it works in, its dialect and its flags.
 */
public class ResolveContext extends ConnectionConfig {
  private SqlDialect dialect;

  public ConnectionState getConnectionState() {
    return new ConnectionState(getProperty("catalog"), getProperty("schema"), getProperties(),
        dialect);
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
