package RalviVio;

/**
 * One property of a connection string: its name in lower case, and its value (null when the
 * property has none).
 */
public class ConnectionStringEntry {
  public final String name;
  public final String value;

  public ConnectionStringEntry(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
