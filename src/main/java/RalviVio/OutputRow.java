package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of listed values, each with an optional label.
 */
public class OutputRow {
  private final List<String[]> columns = new ArrayList<String[]>();

  public void add(String value) {
    columns.add(new String[] { null, value });
  }

  public void addInt(int value) {
    add(String.valueOf(value));
  }

  public int size() {
    return columns.size();
  }

  public String getLabel(int index) {
    return columns.get(index)[0];
  }

  public String getValue(int index) {
    return columns.get(index)[1];
  }

  public void clear() {
    columns.clear();
  }

  public int count() {
    return size();
  }

  /** The value at the index. */
  public String get(int index) {
    return getValue(index);
  }
}
