package RalviVio;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The driver of a connection string whose driver is registered with DriverManager, with the way
 * that database names tables.
 */
public class DriverManagerDriver implements JdbcDriver {
  private final String connectionString;
  private final TableMetadata tableMetadata;

  public DriverManagerDriver(String connectionString, TableMetadata tableMetadata) {
    this.connectionString = connectionString;
    this.tableMetadata = tableMetadata;
  }

  public TableMetadata getTableMetadata() {
    return tableMetadata;
  }

  @Override
  public String getDriverName() {
    try {
      return DriverManager.getDriver(connectionString).getClass().getName();
    } catch (SQLException e) {
      return null;
    }
  }

  /**
   * Connects with the given URL, or with the driver's own connection string when it is null.
   */
  @Override
  public java.sql.Connection connect(String url) throws SQLException {
    return DriverManager.getConnection(url == null ? connectionString : url);
  }
}
