/*
 * Gives ANSI identifier quoting, the ? parameter marker and generic type names for JDBC type
 * codes; a subclass can override each method.
 */
package RalviVio;

import java.sql.Types;

/**
 * How a database spells names, parameters and column types; this base is the ANSI form.
 */
public class SqlDialect {
  public String quoteIdentifier(String name) {
    // Embedded quotes are doubled: a"b becomes "a""b".
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  public String getParameterMarker() {
    return "?";
  }

  public String getTypeName(int sqlType, int size) {
    switch (sqlType) {
      case Types.BIT:
      case Types.BOOLEAN:
        return "BOOLEAN";
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
        return "INTEGER";
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:
        return "NUMERIC";
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        return "TIMESTAMP";
      default:
        // Unlisted types become text: size 50 gives VARCHAR(50), while a size of 0 or less gives
        // TEXT.
        return size > 0 ? "VARCHAR(" + size + ")" : "TEXT";
    }
  }
}
