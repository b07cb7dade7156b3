/*
 * Serves the rows of one table in order, reading them all with a single SELECT * the first time
 * they are needed and keeping them in memory. next, skip, fetch, fetchAll and advance all move one
 * shared position through those rows, and once it passes the last row, next hands off to the
 * linked cursor. bind and configure take effect only if called before the first load, since load
 * reads the columns, the limit and the fetching flag at that point.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor over the rows of one table of a data source, read with SELECT * FROM the table the
 * first time rows are wanted (whatever the join the table stands in, and whichever model reads
 * it). configure limits the rows fetched and sets the chunk fetch reads; a
 * linked cursor goes on where this one ends.
 */
public class TableCursor implements CursorHandler {
  protected final Connection dataSource;
  private TableDefinition table;
  private FieldDescription[] columns;
  private final List<DataRow> rows = new ArrayList<DataRow>();
  private boolean loaded;
  private boolean fetching = true;
  private int position = -1;
  private int fetchLimit = -1;
  private int chunkSize = 100;
  private int rowCount = -1;
  private CursorHandler linked;
  private CursorListener listener;

  public TableCursor(Connection dataSource, ExecModel model, QualifiedName name, JoinType type) {
    this.dataSource = dataSource;
    this.table = new TableDefinition(name);
  }

  /**
   * The statement that reads the rows.
   */
  protected ParsedStatement query() {
    SelectQuery select = new SelectQuery(table.getName().getBase());
    ExpressionList columns = new ExpressionList();
    columns.add(new AllColumns());
    select.setColumns(columns);
    return select;
  }

  private void load() throws Exception {
    if (loaded) {
      return;
    }
    // Set before the query runs, so a query that throws is not tried again, and later calls see no
    // rows.
    loaded = true;
    ResultRows result = dataSource.executeQuery(new ResultNode(new SqlStatement(query()), 1),
        new ParameterList(), 0);
    try {
      // Columns given by bind win over those of the result, and this array sets how many values
      // each row takes.
      if (columns == null) {
        columns = result.getFields();
      }
      // Stops after setFetching(false), once fetchLimit rows are held (a negative limit means
      // none), or at the end of the result; with a limit of 10 and 25 rows in the table, 10 are
      // kept.
      while (fetching && (fetchLimit < 0 || rows.size() < fetchLimit) && result.next()) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < values.length; i++) {
          values[i] = result.getValue(i);
        }
        DataRow row = new DataRow(values);
        rows.add(row);
        if (listener != null) {
          listener.onRowFetched(this, row);
        }
      }
    } finally {
      result.close();
    }
    // A row count set by bind or configure is kept; otherwise it becomes the number of rows
    // loaded.
    if (rowCount < 0) {
      rowCount = rows.size();
    }
  }

  @Override
  public DataRow next(DataRow row) throws Exception {
    load();
    // The position stays on the last row once the rows run out, so every later call goes on to the
    // linked cursor.
    if (position + 1 < rows.size()) {
      DataRow next = rows.get(++position);
      if (row == null) {
        return next;
      }
      // Fills the caller's row in place, copying as many values as that row holds.
      System.arraycopy(next.getValues(), 0, row.getValues(), 0, row.getValues().length);
      return row;
    }
    return linked == null ? null : linked.next(row);
  }

  @Override
  public void link(CursorHandler linker) {
    this.linked = linker;
  }

  @Override
  public boolean skip(boolean onlyFetched) throws Exception {
    // With onlyFetched set, a cursor that has not loaded yet is not read and reports no row to
    // skip to.
    if (!onlyFetched) {
      load();
    }
    if (position + 1 < rows.size()) {
      position++;
      return true;
    }
    return false;
  }

  @Override
  public void setFetching(boolean more) {
    this.fetching = more;
  }

  @Override
  public void setListener(CursorListener cursorListener) {
    this.listener = cursorListener;
  }

  @Override
  public boolean isOpen() {
    return loaded;
  }

  @Override
  public CursorInfo current() {
    return new CursorInfo(position, position >= 0 && position < rows.size() ? rows.get(position) : null);
  }

  @Override
  public int size() {
    return rows.size();
  }

  @Override
  public int getRowCount() {
    return rowCount;
  }

  @Override
  public FieldDescription[] getColumns() {
    try {
      load();
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      throw new ApiException(e);
    }
    return columns;
  }

  @Override
  public void bind(TableDefinition tableDef, int rowCount, FieldDescription[] columns) {
    this.table = tableDef;
    this.rowCount = rowCount;
    this.columns = columns;
  }

  @Override
  public void configure(int rowCount, int fetchLimit, int chunkSize, int totalRows) {
    // A negative rowCount falls back to totalRows, and a chunkSize of zero or less keeps the
    // current one (100 at first).
    this.rowCount = rowCount >= 0 ? rowCount : totalRows;
    this.fetchLimit = fetchLimit;
    this.chunkSize = chunkSize > 0 ? chunkSize : this.chunkSize;
  }

  @Override
  public List<DataRow> fetch(List<DataRow> resultRows) throws Exception {
    // Takes at most chunkSize rows and goes on into the linked cursor when this one ends.
    for (int i = 0; i < chunkSize; i++) {
      DataRow row = next(null);
      if (row == null) {
        break;
      }
      resultRows.add(row);
    }
    return resultRows;
  }

  @Override
  public List<DataRow> fetchAll() throws Exception {
    List<DataRow> all = new ArrayList<DataRow>();
    for (DataRow row = next(null); row != null; row = next(null)) {
      all.add(row);
    }
    return all;
  }

  @Override
  public boolean advance(boolean backward) throws Exception {
    if (backward) {
      // From position 0 it moves to -1, before the first row, and still returns true.
      if (position < 0) {
        return false;
      }
      position--;
      return true;
    }
    return skip(false);
  }
}
