package RalviVio;

/**
 * A token of SQL text. A word or symbol equals a String of the same text, ignoring case; quoted
 * names, strings and numbers never equal a keyword.
 */
public class Token {
  public enum Kind { WORD, QUOTED, STRING, NUMBER, PARAMETER, VARIABLE, SYMBOL, END }

  public final Kind kind;
  /** The text, without its quotes for quoted names and strings. */
  public final String text;
  /** Where the token starts in the SQL text. */
  public final int position;

  public Token(Kind kind, String text, int position) {
    this.kind = kind;
    this.text = text;
    this.position = position;
  }

  public boolean isName() {
    return kind == Kind.WORD || kind == Kind.QUOTED;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof String) {
      return (kind == Kind.WORD || kind == Kind.SYMBOL) && text.equalsIgnoreCase((String) o);
    }
    return o instanceof Token && ((Token) o).kind == kind && ((Token) o).text.equals(text);
  }

  @Override
  public int hashCode() {
    return text.toUpperCase().hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
