package RalviVio;

/**
 * SET option ON|OFF, a session option the server accepts as it is.
 */
public class SetStatement extends ParsedStatement {
  private final String value;

  public SetStatement(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
