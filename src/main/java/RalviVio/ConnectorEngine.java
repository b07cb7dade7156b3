package RalviVio;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The engine of user databases kept in other databases: a connection string names the data
 * provider and its settings, e.g.
 * ProviderName=sun.jdbc.odbc.JdbcOdbcDriver;Driver=SQLite3;DBQ=/data/shop.db, or
 * ProviderName=org.apache.derby.jdbc.EmbeddedDriver;ConnectionString='jdbc:derby:/data/shop'.
 * Each connection string has one handler, kept for the life of the engine.
 */
public class ConnectorEngine implements StorageEngine {
  private final Map<String, ConnectorHandler> handlers = new HashMap<String, ConnectorHandler>();

  @Override
  public synchronized BackendConnection connect(String connectionString, String protocol)
      throws Exception {
    ConnectorHandler handler = handlers.get(connectionString);
    if (handler == null) {
      Hashtable<String, String> settings = new Hashtable<String, String>();
      ConnectionStringParser parser = new ConnectionStringParser(connectionString);
      for (ConnectionStringEntry entry = parser.next(); entry != null; entry = parser.next()) {
        if (entry.value != null) {
          settings.put(entry.name, entry.value);
        }
      }
      handler = new ConnectorHandler(connectionString,
          new ConnectionFactory(null).create(settings.get("providername"), settings));
      handlers.put(connectionString, handler);
    }
    return handler;
  }

  @Override
  public synchronized void close() throws Exception {
    for (ConnectorHandler handler : handlers.values()) {
      handler.close();
    }
    handlers.clear();
  }
}
