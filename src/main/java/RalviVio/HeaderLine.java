package RalviVio;

/**
 * A header of a message: its name and value (a line without a name has "" as name).
 */
public class HeaderLine {
  private final String name;
  private final String value;

  public HeaderLine(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
