/*
 * Holds a connection's catalog, schema, settings map and dialect, all fixed at construction. The
 * map is kept as passed, so later changes to it by its owner show through getProperties.
 */
package RalviVio;

import java.util.Map;

/**
 * Where a connection stands: its catalog and schema, its settings and its dialect.
 */
public class ConnectionState {
  private final String catalog;
  private final String schema;
  private final Map<String, String> properties;
  public final SqlDialect dialect;

  public ConnectionState(String catalog, String schema, Map<String, String> properties,
      SqlDialect dialect) {
    this.catalog = catalog;
    this.schema = schema;
    this.properties = properties;
    this.dialect = dialect;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
