package RalviVio;

/**
 * A configuration: settings by name, read from a source (none when it is null).
 */
public class ConfigBase {
  private final ConnectionSource source;

  public ConfigBase(ConnectionSource source) {
    this.source = source == null ? new ConnectionSource() : source;
  }

  /**
   * The setting of the name; with ignoreCase a name that differs only in case also counts, else
   * the case must match.
   */
  public String getSetting(String name, boolean ignoreCase) {
    for (java.util.Map.Entry<String, String> e : source.getProperties().entrySet()) {
      if (ignoreCase ? e.getKey().equalsIgnoreCase(name) : e.getKey().equals(name)) {
        return e.getValue();
      }
    }
    return null;
  }
}
