package RalviVio;

/**
 * The engine of the system databases: every connection is the one INFORMATION_SCHEMA handler of
 * the catalog, so that the schema handlers registered with it stay registered.
 */
public class InnoDbEngine implements StorageEngine {
  private final AbstractNodeStore catalog;
  private MySqlHandler handler;

  public InnoDbEngine(AbstractNodeStore catalog) {
    this.catalog = catalog;
  }

  @Override
  public synchronized BackendConnection connect(String connectionString, String protocol)
      throws Exception {
    if (handler == null) {
      handler = new MySqlHandler(catalog);
    }
    return handler;
  }

  @Override
  public synchronized void close() throws Exception {
    if (handler != null) {
      handler.close();
    }
  }
}
