package RalviVio;

import java.util.Map;
import java.util.TreeMap;

public class MapResultRow implements ResultRow {
  private final Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

  @Override
  public Object get(String name) {
    return values.get(name);
  }

  @Override
  public void setValue(String name, Object value) {
    values.put(name, value);
  }
}
