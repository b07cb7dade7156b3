package RalviVio;

/**
 * Writes messages, formatted with their {0}, {1}... arguments, to a log listener; with no
 * listener they are dropped.
 */
public class ErrorLogger {
  private final LogListener listener;

  public ErrorLogger(LogListener listener) {
    this.listener = listener;
  }

  public void log(int level, String source, String format, String[] args) {
    if (listener != null) {
      listener.onMessage(level, source, StringUtil.format(format, args));
    }
  }

  /** A warning with the failure that caused it. */
  public void warn(String message, Throwable cause) {
    log(1, "", "{0} {1}", new String[] { message, ExceptionUtils.getMessage(cause) });
  }
}
