package RalviVio;

/**
 * A storage engine: it opens the backend connection of a database from its connection string.
 */
public interface StorageEngine {
  BackendConnection connect(String connectionString, String protocol) throws Exception;

  /** Closes what the engine opened. */
  void close() throws Exception;
}
