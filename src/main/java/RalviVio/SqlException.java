package RalviVio;

import java.sql.SQLException;

/**
 * A database error the program reports itself.
 */
public class SqlException extends SQLException {
  public SqlException(String message) {
    super(message);
  }
}
