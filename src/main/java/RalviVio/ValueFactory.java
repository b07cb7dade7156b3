/*
 * Every call to nullValue returns one shared NULL-typed ColumnValue, created once when the class
 * loads.
 */
package RalviVio;

public final class ValueFactory {
  private static final ColumnValue NULL_VALUE = new ColumnValue(DataType.NULL, null);

  private ValueFactory() {
  }

  public static ColumnValue nullValue() {
    return NULL_VALUE;
  }
}
