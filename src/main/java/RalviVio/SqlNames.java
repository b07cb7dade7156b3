package RalviVio;

/**
 * Rules for the names of tables in queries.
 */
public final class SqlNames {
  /** The longest name MySQL allows for a table. */
  public static final int MAX_LENGTH = 64;

  private SqlNames() {
  }

  /**
   * @throws ParseException when the name is empty, too long or holds a NUL character
   */
  public static void check(String name) {
    if (StringUtil.isEmpty(name) || name.length() > MAX_LENGTH || name.indexOf('\0') >= 0) {
      throw new ParseException("'" + name + "' is not a valid table name.");
    }
  }
}
