package RalviVio;

/**
 * The product's unchecked error: an int code for the component errors, or a state text such as
 * "Connection" or "InvalidJoin" for the data-source errors, with the message.
 */
public class ApiException extends RuntimeException {
  private int code;
  private String state;

  public ApiException(String message) {
    super(message);
  }

  public ApiException(int code, String message) {
    super(message);
    this.code = code;
  }

  public ApiException(String state, String message) {
    super(message);
    this.state = state;
  }

  /**
   * Formats the message with its {0}, {1}... arguments.
   */
  public ApiException(String state, String message, Object... args) {
    this(state, ErrorFactory.formatMessage(message, args));
  }

  public ApiException(String state, String message, Throwable cause) {
    super(message, cause);
    this.state = state;
  }

  public ApiException(Throwable cause) {
    this(cause, 0, ExceptionUtils.getMessage(cause));
  }

  public ApiException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
    if (cause instanceof ApiException && code == 0) {
      this.code = ((ApiException) cause).code;
      this.state = ((ApiException) cause).state;
    }
  }

  public int getCode() {
    return code;
  }

  public String getState() {
    return state;
  }
}
