package RalviVio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * An item of a script run, and a row operations output: attributes by name (names ignore case),
 * each with one or more values, and the namespaces its attribute prefixes stand for.
 */
public class AttributeRecord {
  protected final Map<String, List<Object>> attributes =
      new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);
  private final Map<String, String> namespaces = new HashMap<String, String>();

  /** Sets the attribute to the one value. */
  public void set(String name, String value) {
    List<Object> values = new Vector<Object>();
    values.add(value);
    attributes.put(name, values);
  }

  /** Adds a value to the attribute. */
  public void add(String name, String value) {
    attributes.computeIfAbsent(name, n -> new Vector<Object>()).add(value);
  }

  /** The values of the attribute; for a missing one null, or a new empty list when create is set. */
  public Vector<Object> getAttributeValues(String name, boolean create) {
    return (Vector<Object>) (create ? attributes.computeIfAbsent(name, n -> new Vector<Object>()) : attributes.get(name));
  }

  public int countValues(String name) {
    List<Object> values = attributes.get(name);
    return values == null ? 0 : values.size();
  }

  /** The first value of the attribute, as text, or null. */
  public String getValue(String name) {
    List<Object> values = attributes.get(name);
    Object v = values == null || values.isEmpty() ? null : values.get(0);
    return v == null ? null : ValueConverter.DEFAULT.format(v);
  }

  public String getAttribute(String name) {
    return getValue(name);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public void setNamespace(String prefix, String uri) {
    namespaces.put(prefix, uri);
  }
}
