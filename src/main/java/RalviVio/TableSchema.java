package RalviVio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The columns of a table or a result, found by name (in any case).
 */
public class TableSchema {
  private final List<FieldDescription> columns = new ArrayList<FieldDescription>();

  public TableSchema() {
  }

  public TableSchema(FieldDescription[] columns) {
    Collections.addAll(this.columns, columns);
  }

  public void add(FieldDescription column) {
    columns.add(column);
  }

  /**
   * The position of the column of the name (in the table named, unless it is null), or -1.
   */
  public int indexOf(String name, String tableName) {
    for (int i = 0; i < columns.size(); i++) {
      FieldDescription c = columns.get(i);
      if (c.getName().equalsIgnoreCase(name)
          && (tableName == null || tableName.equalsIgnoreCase(c.getTableName()))) {
        return i;
      }
    }
    return -1;
  }

  public boolean contains(String name) {
    return indexOf(name, null) >= 0;
  }
}
