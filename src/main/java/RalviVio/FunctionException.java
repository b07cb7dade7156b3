package RalviVio;

/**
 * An error raised while a function, command or statement runs, with an optional detail text such
 * as the stack trace of its cause.
 */
public class FunctionException extends ApiException {
  private String detail;

  public FunctionException(String state, String message) {
    super(state, message);
  }

  public FunctionException(String state, String message, Throwable cause) {
    super(state, message, cause);
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }
}
