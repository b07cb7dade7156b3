package RalviVio;

import java.util.Map;
import java.util.Vector;

/**
 * The row an operation is about to output as values by position, with the positions of the
 * columns' names; committing it outputs it.
 */
public class ApiResponse {
  private boolean append;
  private Map<String, Integer> columnIndexes;
  private Vector values = new Vector();

  /** Whether the row adds to the rows output before it (else it replaces them). */
  public void setAppend(boolean append) {
    this.append = append;
  }

  public boolean isAppend() {
    return append;
  }

  public void setColumnIndexes(Map<String, Integer> columnIndexes) {
    this.columnIndexes = columnIndexes;
  }

  public void setValues(Vector values) {
    this.values = values;
  }

  public Vector getValues() {
    return values;
  }

  /** The row: each column's value at its position. */
  ResultRow toRow() {
    ResultRow row = new MapResultRow();
    for (Map.Entry<String, Integer> c : columnIndexes.entrySet()) {
      Object v = c.getValue() < values.size() ? values.get(c.getValue()) : null;
      row.set(c.getKey(), v == null ? null : v.toString());
    }
    return row;
  }
}
