package RalviVio;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A JDBC driver known by the class name getDriverName gives, which it loads before it connects.
 */
public abstract class AbstractJdbcDriver implements JdbcDriver {
  /** A new driver of this kind. */
  protected abstract JdbcDriver createDriver();

  @Override
  public java.sql.Connection connect(String url) throws SQLException {
    try {
      Class.forName(getDriverName());
    } catch (ClassNotFoundException e) {
      throw new SqlException("The JDBC driver " + getDriverName() + " is not available.");
    }
    return DriverManager.getConnection(url);
  }
}
