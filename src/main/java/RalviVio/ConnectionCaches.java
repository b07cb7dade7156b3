package RalviVio;

import java.io.File;

/**
 * The local databases of a connection: the default one, a SQLite file of its own in which rows
 * are staged and results kept (removed when the process ends), and the cache (CacheConnection, a
 * JDBC URL, or CacheLocation, a SQLite file; by default the default one).
 */
public class ConnectionCaches {
  private final JdbcConnector defaultConnection;
  public final Connection cacheConnection;

  public ConnectionCaches(ConnectionSource settings) throws Exception {
    File file = File.createTempFile("staging", ".db");
    file.deleteOnExit();
    defaultConnection = connector("jdbc:sqlite:" + file.getPath());
    String cache = settings.getProperty("CacheConnection");
    String location = settings.getProperty("CacheLocation");
    cacheConnection = !StringUtil.isEmpty(cache) ? connector(cache)
        : !StringUtil.isEmpty(location) ? connector("jdbc:sqlite:" + location) : defaultConnection;
  }

  private static JdbcConnector connector(String url) throws Exception {
    JdbcConnector c = new JdbcConnector();
    ConnectionSource settings = new ConnectionSource();
    settings.setProperty("connectionstring", url);
    c.addSource(settings);
    return c;
  }

  public Connection getDefaultConnection() {
    return defaultConnection;
  }
}
