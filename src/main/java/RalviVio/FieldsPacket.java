package RalviVio;

/**
 * The answer to a field list: the columns of a table.
 */
public class FieldsPacket {
  private final ColumnInfo[] columns;

  public FieldsPacket(ColumnInfo[] columns) {
    this.columns = columns;
  }

  public ColumnInfo[] getColumns() {
    return columns;
  }
}
