package RalviVio;

import java.sql.SQLException;

/**
 * A JDBC driver, by its class name, that opens connections.
 */
public interface JdbcDriver {
  String getDriverName();

  java.sql.Connection connect(String url) throws SQLException;
}
