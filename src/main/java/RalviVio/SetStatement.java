package RalviVio;

/**
 * SET option ON|OFF, a session option the server accepts as it is.
 */
public class SetStatement extends ParsedStatement {
  private final String option;
  private final String value;

  public SetStatement(String option, String value) {
    this.option = option;
    this.value = value;
  }

  public String getOption() {
    return option;
  }

  public String getValue() {
    return value;
  }
}
