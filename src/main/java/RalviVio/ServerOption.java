package RalviVio;

/**
 * An option given as "name=value", or "name" alone to ask for its value.
 */
public class ServerOption {
  private final String name;
  private final String value;

  public ServerOption(String text) {
    int eq = text.indexOf('=');
    name = (eq < 0 ? text : text.substring(0, eq)).trim();
    value = eq < 0 ? null : text.substring(eq + 1).trim();
  }

  public boolean hasName(String n) {
    return name.equalsIgnoreCase(n);
  }

  public boolean isQuery() {
    return value == null;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean getBooleanValue() {
    return StringUtil.toBoolean(value, false);
  }
}
