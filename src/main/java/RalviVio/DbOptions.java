package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * The options a data source reports, by name.
 */
public class DbOptions {
  private final Map<String, String> options = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public void set(String name, String value) {
    options.put(name, value);
  }

  public String get(String name) {
    return options.get(name);
  }
}
