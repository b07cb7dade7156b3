package RalviVio;

/**
 * The functions a SELECT without a table may ask the server for, and the variable LAST_INSERT_ID
 * also goes by.
 */
public final class SystemVariableNames {
  public static final String CONNECTION_ID = "CONNECTION_ID";
  public static final String USER = "USER";
  public static final String CURRENT_USER = "CURRENT_USER";
  public static final String DATABASE = "DATABASE";
  public static final String VERSION = "VERSION";
  public static final String TIME_ZONE = "TIMEDIFF";
  public static final String LAST_INSERT_ID = "LAST_INSERT_ID";
  public static final String IDENTITY = "@@IDENTITY";
  private static final String[] FUNCTIONS = { CONNECTION_ID, USER, CURRENT_USER, DATABASE, VERSION,
      TIME_ZONE, LAST_INSERT_ID };

  private SystemVariableNames() {
  }

  /**
   * The name of the system function a statement selects, when it is a SELECT of one function
   * (or @@IDENTITY) without a table.
   */
  public static String getFunctionName(ParsedStatement statement) {
    if (!(statement instanceof SelectQuery) || statement.getTable() != null
        || statement.getColumns().size() != 1) {
      return null;
    }
    ColumnExpr c = (ColumnExpr) statement.getColumns().get(0);
    if (c instanceof FieldRef && IDENTITY.equalsIgnoreCase(c.getName())) {
      return IDENTITY;
    }
    if (!(c instanceof FunctionExpr)) {
      return null;
    }
    for (String name : FUNCTIONS) {
      if (name.equalsIgnoreCase(c.getName())) {
        return name;
      }
    }
    return null;
  }
}
