package RalviVio;

/**
 * A database the server itself provides: INFORMATION_SCHEMA, or another name served the same way.
 */
public class SystemDatabase extends CatalogEntry {
  public SystemDatabase() {
    this(MySqlHandler.SCHEMA_NAME);
  }

  public SystemDatabase(String name) {
    super(name);
  }
}
