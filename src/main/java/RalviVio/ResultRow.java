package RalviVio;

import java.util.List;

/**
 * A row of named values (names ignore case). A field may hold several values by position, as the
 * fields of the records of one batch do.
 */
public interface ResultRow {
  /** The (first) value, as text, or null. */
  String get(String name);

  void setValue(String name, Object value);

  /** Sets the field to the one value. */
  void set(String name, String value);

  /** Sets the field to the one value. */
  void put(String name, String value);

  /** Adds a value to the field. */
  void add(String name, String value);

  /** The (first) value, as text, or null. */
  default String getField(String name) {
    return get(name);
  }

  /** The value at a position of the field, or null. */
  String getField(String name, int index);

  /** Sets the value at a position of the field. */
  void setField(String name, String value, int index);

  /** How many values the field holds. */
  int getCount(String name);

  List<String> getNames();

  /**
   * Starts a group of fields afresh: removes the fields of the name, or, for a name ending in
   * *, those that begin with what comes before it.
   */
  void addField(String group);

  /** Whether the row is the last of a result ("done" is true). */
  boolean isDone();

  /** Takes the settings the row does not set itself. */
  void apply(ConnectionSource settings);
}
