package RalviVio;

/**
 * Writes dates as a connection's literals, in its date format.
 */
public class DateFormatter {
  private final String pattern;

  public DateFormatter(String pattern) {
    this.pattern = pattern;
  }

  public String format(DateParser date) {
    return date.format(pattern);
  }
}
