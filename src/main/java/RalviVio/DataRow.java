package RalviVio;

/**
 * The values of one row a cursor read, in the order of its columns.
 */
public class DataRow {
  private final Object[] values;

  public DataRow(Object[] values) {
    this.values = values;
  }

  public Object[] getValues() {
    return values;
  }
}
