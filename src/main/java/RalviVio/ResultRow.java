package RalviVio;

/**
 * A row of named values; names ignore case.
 */
public interface ResultRow {
  Object get(String name);

  void setValue(String name, Object value);
}
