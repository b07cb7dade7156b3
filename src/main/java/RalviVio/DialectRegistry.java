package RalviVio;

/**
 * The SQL dialect of connections that have none of their own.
 */
public final class DialectRegistry {
  private static final DialectRegistry INSTANCE = new DialectRegistry();
  private final SqlDialect dialect = new SqlDialect();

  private DialectRegistry() {
  }

  public static DialectRegistry getInstance() {
    return INSTANCE;
  }

  public SqlDialect getDialect() {
    return dialect;
  }
}
