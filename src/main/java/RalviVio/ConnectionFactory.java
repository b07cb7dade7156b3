package RalviVio;

import java.util.Map;

/**
 * Creates the connection of a data provider, named by its JDBC driver class: a connector to
 * Access or SQLite files over the JDBC-ODBC bridge, or else a JDBC connector with the driver's
 * connection string. Its settings are the context's, then the given ones.
 */
public class ConnectionFactory {
  private final ConnectionSource context;

  public ConnectionFactory(ConnectionSource context) {
    this.context = context;
  }

  public Connection create(String providerName, Map<?, ?> parameters) throws Exception {
    JdbcConnector connector = AccessConnector.isJdbcOdbcDriver(providerName) ? new AccessConnector()
        : new JdbcConnector();
    ConnectionSource settings = new ConnectionSource();
    if (context != null) {
      context.getProperties().forEach(settings::setProperty);
    }
    parameters.forEach((name, value) -> settings.setProperty((String) name, (String) value));
    connector.addSource(settings);
    return connector;
  }
}
