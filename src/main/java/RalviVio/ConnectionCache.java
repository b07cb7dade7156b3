package RalviVio;

/**
 * A connection's local cache: the local database it keeps its own tables in (opened on demand),
 * the data source's capabilities, and the catalog and schema that narrow its metadata (null for
 * none).
 */
public class ConnectionCache {
  public String catalogFilter;
  public String schemaFilter;
  public LocalDatabase database;
  private final CapabilityRegistry capabilities;

  public ConnectionCache(CapabilityRegistry capabilities) {
    this.capabilities = capabilities;
  }

  public synchronized void open() throws Exception {
    if (database == null) {
      // a database of this connection's own
      database = new LocalDatabase("jdbc:sqlite::memory:");
    }
  }
}
