package RalviVio;

import java.util.Map;
import java.util.TreeMap;

/**
 * A catalog held in memory for the life of the server.
 */
public class InMemoryCatalog extends AbstractNodeStore {
  private final Map<String, CatalogEntry> nodes = new TreeMap<String, CatalogEntry>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, Object> properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

  @Override
  protected Map<String, CatalogEntry> nodes() {
    return nodes;
  }

  @Override
  protected Map<String, Object> properties() {
    return properties;
  }
}
