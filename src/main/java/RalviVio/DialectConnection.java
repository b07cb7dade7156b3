package RalviVio;

/**
 * A connection that writes names and column types in its database's SQL.
 */
public interface DialectConnection {
  String quoteIdentifier(String name);

  /** The DDL type of a column of the java.sql.Types code. */
  String getColumnTypeName(boolean autoIncrement, int sqlType, int size, int precision, int scale);
}
