package RalviVio;

/**
 * An error with a code that the components throw, and the one helper that turns any exception
 * into the text shown to users and logs.
 */
public class ExceptionUtils extends ApiException {
  public ExceptionUtils(String message) {
    super(message);
  }

  public ExceptionUtils(int code, String message) {
    super(code, message);
  }

  public ExceptionUtils(Throwable cause, int code, String message) {
    super(cause, code, message);
  }

  /**
   * The message of the exception, or its class name when it has none; a wrapper without a
   * message of its own gives the text of its cause.
   */
  public static String getMessage(Throwable e) {
    if (e == null) {
      return "";
    }
    String message = e.getMessage();
    if (StringUtil.isEmpty(message)) {
      if (e.getCause() != null && e.getCause() != e) {
        return getMessage(e.getCause());
      }
      return e.getClass().getName();
    }
    return message;
  }
}
