package RalviVio;

import java.util.HashMap;
import java.util.Map;

/**
 * What a data source can do and how it wants its queries: lists of values under enum keys.
 */
public class CapabilityRegistry {
  private final Map<Enum<?>, String[]> values = new HashMap<Enum<?>, String[]>();

  public synchronized void set(Enum<?> key, String... values) {
    this.values.put(key, values);
  }

  /**
   * The values of the key (or the defaults when it has none) joined by commas.
   */
  public synchronized String getValue(Enum<?> key, String[] defaults) {
    String[] v = values.getOrDefault(key, defaults);
    return String.join(",", v);
  }

  /**
   * The values of the key, or null when it has none.
   */
  public synchronized String[] lookup(Enum<?> key) {
    return values.get(key);
  }

  /** The value of the key (its values joined by commas), or the default. */
  public synchronized String get(Enum<?> key, String defaultValue) {
    String[] v = values.get(key);
    return v == null ? defaultValue : String.join(",", v);
  }

  /** The values of the key, or the defaults. */
  public synchronized String[] getStringArray(Enum<?> key, String[] defaults) {
    return values.getOrDefault(key, defaults);
  }
}
