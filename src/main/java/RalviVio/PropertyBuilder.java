package RalviVio;

/**
 * Writes a connection string, name=value;..., quoting the values that hold ;, = or quotes so
 * that ConnectionStringParser reads them back.
 */
public class PropertyBuilder {
  private final StringBuilder text = new StringBuilder();

  public void add(String name, String value) {
    String v = value == null ? "" : value;
    if (v.matches(".*[;='\"].*") || !v.equals(v.trim())) {
      v = "'" + v.replace("'", "''") + "'";
    }
    text.append(name).append('=').append(v).append(';');
  }

  public String build() {
    return text.toString();
  }
}
