package RalviVio;

import java.util.Vector;

/**
 * A result set to send: its database, its columns and its rows, either a list of named rows or
 * rows streamed from a backend; binary when it answers a prepared statement.
 */
public class ResultSetPacket {
  private final String database;
  private final ColumnInfo[] columns;
  private final Vector rows;
  private final ResultRows stream;
  private boolean binary;
  private boolean closed;

  public ResultSetPacket(String database, ColumnInfo[] columns) {
    this(database, columns, new Vector());
  }

  public ResultSetPacket(String database, ColumnInfo[] columns, Vector rows) {
    this.database = database;
    this.columns = columns;
    this.rows = rows;
    this.stream = null;
  }

  public ResultSetPacket(String database, ColumnInfo[] columns, ResultRow row) {
    this(database, columns, new Vector());
    rows.add(row);
  }

  public ResultSetPacket(String database, ColumnInfo[] columns, ResultRows stream) {
    this.database = database;
    this.columns = columns;
    this.rows = null;
    this.stream = stream;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public ColumnInfo getColumn(int i) {
    return columns[i];
  }

  public boolean isStreaming() {
    return stream != null;
  }

  public boolean next() throws Exception {
    return stream.next();
  }

  public int getRowCount() {
    return rows == null ? 0 : rows.size();
  }

  /**
   * The value of a column in a row of the list, or in the current streamed row when row is -1.
   */
  public Object getValue(int row, int column) throws Exception {
    return row < 0 ? stream.getValue(column) : ((ResultRow) rows.get(row)).get(columns[column].getKey());
  }

  public boolean isBinary() {
    return binary;
  }

  public void setBinary(boolean binary) {
    this.binary = binary;
  }

  public ResultRows getRows() {
    return stream;
  }

  /**
   * Closes the streamed rows, once; a failure to close them changes nothing for the client, so it
   * is not reported.
   */
  public void close() {
    if (!closed && stream != null) {
      try {
        stream.close();
      } catch (Exception e) {
        // The rows were sent or abandoned already.
      }
    }
    closed = true;
  }
}
