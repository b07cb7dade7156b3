package RalviVio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An item of a script run: attributes by name (names ignore case), each with one or more values,
 * and the namespaces its attribute prefixes stand for.
 */
public class AttributeRecord {
  private final Map<String, List<String>> attributes =
      new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, String> namespaces = new HashMap<String, String>();

  /** Sets the attribute to the one value. */
  public void set(String name, String value) {
    List<String> values = new ArrayList<String>();
    values.add(value);
    attributes.put(name, values);
  }

  /** Adds a value to the attribute. */
  public void add(String name, String value) {
    attributes.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
  }

  public int countValues(String name) {
    List<String> values = attributes.get(name);
    return values == null ? 0 : values.size();
  }

  /** The first value of the attribute, or null. */
  public String getValue(String name) {
    List<String> values = attributes.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public void setNamespace(String prefix, String uri) {
    namespaces.put(prefix, uri);
  }
}
