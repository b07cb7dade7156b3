/*
 * Presents a list of rows as a forward-only cursor: next moves a position that starts before the
 * first row, and getValue reads a column of the current row by the column's key and passes it
 * through the converter. Each field is reported as VARCHAR of size 0, whatever the values hold.
 */
package RalviVio;

import java.sql.Types;
import java.util.List;

/**
 * Rows of named values read as the given columns, formatted by a converter.
 */
public class ListResultRows implements ResultRows {
  private final ColumnInfo[] columns;
  private final List<ResultRow> rows;
  private final ValueConverter converter;
  private int position = -1;

  public ListResultRows(ColumnInfo[] columns, List<ResultRow> rows, ValueConverter converter) {
    this.columns = columns;
    this.rows = rows;
    this.converter = converter;
  }

  @Override
  public FieldDescription[] getFields() {
    FieldDescription[] fields = new FieldDescription[columns.length];
    for (int i = 0; i < columns.length; i++) {
      fields[i] = new FieldDescription(columns[i].getName(), Types.VARCHAR, 0);
    }
    return fields;
  }

  @Override
  public boolean next() {
    // Position starts at -1, so the first call moves to row 0; with no rows it returns false at
    // once.
    return ++position < rows.size();
  }

  @Override
  public Object getValue(int i) {
    // Before next or after it returns false, rows.get throws for the out-of-range position.
    return converter.format(rows.get(position).get(columns[i].getKey()));
  }
}
