package RalviVio;

/**
 * Tells the user tables apart from the program's own system tables, whose names start with
 * "sys_".
 */
public final class TableNameChecker {
  private TableNameChecker() {
  }

  public static boolean accepts(String name) {
    return !StringUtil.isEmpty(name) && !name.toLowerCase().startsWith("sys_");
  }
}
