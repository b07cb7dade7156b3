package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * A database of the server's catalog, with named int attributes (such as a user's privileges on
 * it).
 */
public abstract class CatalogEntry {
  private final String name;
  private final Map<String, Integer> attributes = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

  protected CatalogEntry(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public synchronized void setAttribute(String name, int value) {
    attributes.put(name, value);
  }

  public synchronized Integer getAttribute(String name) {
    return attributes.get(name);
  }
}
