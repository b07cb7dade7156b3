package RalviVio;

/**
 * A user database: the engine that serves it and the connection string the engine opens.
 */
public class DatabaseEntry extends CatalogEntry {
  public final String name;
  public final String connectionString;
  public final String engineName;

  public DatabaseEntry(String name, String connectionString, String engineName) {
    super(name);
    this.name = name;
    this.connectionString = connectionString;
    this.engineName = engineName;
  }
}
