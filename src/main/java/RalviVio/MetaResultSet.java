package RalviVio;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result of JDBC DatabaseMetaData, read by column name; a column the driver does not give
 * reads as null.
 */
public class MetaResultSet {
  private final ResultSet rows;

  public MetaResultSet(ResultSet rows) {
    this.rows = rows;
  }

  public boolean next() throws SQLException {
    return rows.next();
  }

  public String getString(String column) {
    try {
      return rows.getString(column);
    } catch (SQLException e) {
      return null;
    }
  }

  public int getInt(String column, int defaultValue) {
    String v = getString(column);
    return v == null ? defaultValue : Integer.parseInt(v.trim());
  }

  public void close() throws SQLException {
    rows.close();
  }
}
