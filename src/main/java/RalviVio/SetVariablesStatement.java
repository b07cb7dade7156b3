package RalviVio;

import java.util.ArrayList;

/**
 * SET [GLOBAL|SESSION] name = value, @user = value, NAMES charset[.collation], CHARACTER SET
 * charset or TRANSACTION ...: one entry per assignment. The scope is "GLOBAL", "SESSION", "@" for
 * a user variable, or null.
 */
public class SetVariablesStatement extends ParsedStatement {
  private final ArrayList<String[]> entries = new ArrayList<String[]>();

  public void add(String scope, String name, String value) {
    entries.add(new String[] { scope, name, value });
  }

  public int getCount() {
    return entries.size();
  }

  public String getScope(int i) {
    return entries.get(i)[0];
  }

  public String getName(int i) {
    return entries.get(i)[1];
  }

  public String getValue(int i) {
    return entries.get(i)[2];
  }
}
