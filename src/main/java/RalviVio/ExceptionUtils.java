package RalviVio;

/**
 * The one helper that turns any exception into the text shown to users and logs.
 */
public final class ExceptionUtils {
  private ExceptionUtils() {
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
