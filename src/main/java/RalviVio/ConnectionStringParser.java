package RalviVio;

/**
 * Reads a connection string, name=value;name=value;..., one property at a time. A value may be
 * quoted with ' or " (a doubled quote stands for itself), so that it can hold ; and =.
 */
public class ConnectionStringParser {
  private final String text;
  private int position;

  public ConnectionStringParser(String text) {
    this.text = text == null ? "" : text;
  }

  /**
   * The next property, or null at the end.
   *
   * @throws ParseException for a quoted value that is not closed
   */
  public ConnectionStringEntry next() {
    while (position < text.length() && (text.charAt(position) == ';' || Character.isWhitespace(text.charAt(position)))) {
      position++;
    }
    if (position >= text.length()) {
      return null;
    }
    int end = position;
    while (end < text.length() && text.charAt(end) != '=' && text.charAt(end) != ';') {
      end++;
    }
    String name = text.substring(position, end).trim().toLowerCase();
    position = end;
    if (end >= text.length() || text.charAt(end) == ';') {
      return new ConnectionStringEntry(name, null);
    }
    position++;
    while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
      position++;
    }
    StringBuilder value = new StringBuilder();
    char quote = position < text.length() ? text.charAt(position) : 0;
    if (quote == '\'' || quote == '"') {
      while (true) {
        int close = text.indexOf(quote, position + 1);
        if (close < 0) {
          throw new ParseException(ErrorFactory.formatMessage(
              "The value of '{0}' in the connection string is not closed.", name));
        }
        value.append(text, position + 1, close);
        position = close + 1;
        if (position >= text.length() || text.charAt(position) != quote) {
          break;
        }
        value.append(quote);
      }
      while (position < text.length() && text.charAt(position) != ';') {
        position++;
      }
      return new ConnectionStringEntry(name, value.toString());
    }
    end = text.indexOf(';', position);
    end = end < 0 ? text.length() : end;
    String plain = text.substring(position, end).trim();
    position = end;
    return new ConnectionStringEntry(name, plain);
  }
}
