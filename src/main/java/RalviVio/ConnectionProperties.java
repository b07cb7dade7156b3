package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection properties of a data source, read from blocks of ten entries each: display
 * name, description, type, allowed values, default value, category, a flag, an unused entry, a
 * flag, and the property name (names ignore case).
 */
public class ConnectionProperties {
  private final Map<String, String[]> properties = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);

  public ConnectionProperties(String[] entries) {
    if (entries.length % 10 != 0) {
      throw new ApiException("properties", "The property table has " + entries.length
          + " entries, not a multiple of ten.");
    }
    for (int i = 0; i < entries.length; i += 10) {
      String[] block = new String[10];
      System.arraycopy(entries, i, block, 0, 10);
      properties.put(block[9], block);
    }
  }

  public boolean contains(String name) {
    return properties.containsKey(name);
  }

  /** The default value of the property, or null for a property that has none or is not known. */
  public String getDefault(String name) {
    String[] block = properties.get(name);
    return block == null || block[4].isEmpty() ? null : block[4];
  }
}
