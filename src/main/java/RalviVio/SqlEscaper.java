/*
 * Tokenizes SQL text on demand with one token of lookahead. peek reads and caches the next token,
 * next hands it over and clears the cache, and consume and accept build on these to check for an
 * expected keyword or symbol. Each read first skips whitespace and comments, then picks the token
 * kind by the first character. The position only moves forward, and once the text is used up every
 * read gives END. Errors name the offending token and its start position.
 */
package RalviVio;

/**
 * Reads SQL text as tokens: words, [bracketed] and `backquoted` names, 'strings' and "strings"
 * ('' and backslash escapes), numbers, @parameters, ? markers, @@variables and symbols. Comments
 * (--, # and slash-star) are skipped.
 */
public class SqlEscaper {
  /**
   * Longer symbols are tried first, so "<=>" is not read as "<=" followed by ">"; any character
   * not listed becomes a one-character symbol.
   */
  private static final String[] SYMBOLS = { "<=>", "<=", ">=", "<>", "!=", "||", "&&", ":=" };

  private final String text;
  private int position;
  /**
   * Holds the token read by peek but not yet taken; next clears it so the same token is not
   * returned twice.
   */
  private Token peeked;

  public SqlEscaper(String text) {
    this.text = text;
  }

  /**
   * The text as a quoted SQL string.
   */
  public static String escape(String value) {
    // Backslashes are doubled before quotes so the added escapes are not doubled again: it's
    // becomes 'it''s', and a\b becomes 'a\\b'.
    return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
  }

  public Token peek() {
    if (peeked == null) {
      peeked = read();
    }
    return peeked;
  }

  public Token next() {
    Token t = peek();
    peeked = null;
    return t;
  }

  /**
   * Takes the next token, which must be the given keyword or symbol.
   */
  public Token consume(String expected) {
    Token t = next();
    if (!t.equals(expected)) {
      throw error("'" + expected + "' was expected", t);
    }
    return t;
  }

  /**
   * Takes the next token when it is the given keyword or symbol.
   */
  public boolean accept(String expected) {
    if (peek().equals(expected)) {
      next();
      return true;
    }
    return false;
  }

  public ParseException error(String message, Token at) {
    // Example: a token FROM at 7 gives "'x' was expected near 'FROM' at position 7.", and the end
    // of text reads "near the end".
    String near = at.kind == Token.Kind.END ? "the end" : "'" + at.text + "'";
    return new ParseException(message + " near " + near + " at position " + at.position + ".");
  }

  private Token read() {
    skipBlanks();
    int start = position;
    // At the end of the text the token has empty text, and peek keeps returning END.
    if (position >= text.length()) {
      return new Token(Token.Kind.END, "", start);
    }
    char c = text.charAt(position);
    if (c == '\'' || c == '"') {
      return new Token(Token.Kind.STRING, quoted(c, true), start);
    }
    if (c == '`') {
      return new Token(Token.Kind.QUOTED, quoted('`', false), start);
    }
    if (c == '[') {
      return new Token(Token.Kind.QUOTED, quoted(']', false), start);
    }
    // A dot starts a number only when a digit follows, so ".5" is a number while the dot in "a.b"
    // is a symbol.
    if (Character.isDigit(c) || (c == '.' && position + 1 < text.length()
        && Character.isDigit(text.charAt(position + 1)))) {
      return new Token(Token.Kind.NUMBER, number(), start);
    }
    if (c == '?') {
      position++;
      return new Token(Token.Kind.PARAMETER, "?", start);
    }
    if (c == '@') {
      // A system variable takes dotted parts into one token: @@session.sql_mode is a single
      // VARIABLE.
      if (text.startsWith("@@", position)) {
        position += 2;
        String name = word();
        while (position < text.length() && text.charAt(position) == '.') {
          position++;
          name += "." + word();
        }
        return new Token(Token.Kind.VARIABLE, "@@" + name, start);
      }
      position++;
      if (position < text.length() && (text.charAt(position) == '\'' || text.charAt(position) == '"'
          || text.charAt(position) == '`')) {
        char q = text.charAt(position);
        // Quoted parameter names use backslash escapes only with ' and ", not with backquotes.
        return new Token(Token.Kind.PARAMETER, "@" + quoted(q, q != '`'), start);
      }
      String name = word();
      // A lone @ with no name after it is read as a symbol.
      return new Token(name.isEmpty() ? Token.Kind.SYMBOL : Token.Kind.PARAMETER, "@" + name,
          start);
    }
    if (Character.isLetter(c) || c == '_' || c == '$') {
      return new Token(Token.Kind.WORD, word(), start);
    }
    for (String s : SYMBOLS) {
      if (text.startsWith(s, position)) {
        position += s.length();
        return new Token(Token.Kind.SYMBOL, s, start);
      }
    }
    position++;
    return new Token(Token.Kind.SYMBOL, String.valueOf(c), start);
  }

  private void skipBlanks() {
    while (position < text.length()) {
      char c = text.charAt(position);
      if (Character.isWhitespace(c)) {
        position++;
      } else if (c == '#' || text.startsWith("--", position)) {
        // Line comments run to the newline or to the end of the text.
        int end = text.indexOf('\n', position);
        position = end < 0 ? text.length() : end + 1;
      } else if (text.startsWith("/*", position)) {
        int end = text.indexOf("*/", position + 2);
        if (end < 0) {
          // An unclosed block comment is an error rather than the end of the text.
          throw new ParseException("A comment is not closed at position " + position + ".");
        }
        position = end + 2;
      } else {
        return;
      }
    }
  }

  private String word() {
    int start = position;
    while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
        || text.charAt(position) == '_' || text.charAt(position) == '$')) {
      position++;
    }
    return text.substring(start, position);
  }

  private String number() {
    int start = position;
    // A hex literal takes all the letters and digits after 0x, as in 0x1F.
    if (text.startsWith("0x", position) || text.startsWith("0X", position)) {
      position += 2;
      word();
      return text.substring(start, position);
    }
    while (position < text.length() && (Character.isDigit(text.charAt(position))
        || text.charAt(position) == '.')) {
      position++;
    }
    if (position < text.length() && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
      // mark keeps the position of the e so it can be undone: "12e+3" is read whole, while "1e"
      // gives "1" and leaves the e for a word.
      int mark = position++;
      if (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-')) {
        position++;
      }
      if (position < text.length() && Character.isDigit(text.charAt(position))) {
        while (position < text.length() && Character.isDigit(text.charAt(position))) {
          position++;
        }
      } else {
        position = mark;
      }
    }
    return text.substring(start, position);
  }

  /**
   * Reads a quoted text that starts at the current position and ends with close; the close
   * character written twice stands for itself.
   */
  private String quoted(char close, boolean backslashEscapes) {
    // start is the position of the opening quote; it is the one reported when no close is found.
    int start = position++;
    StringBuilder value = new StringBuilder();
    while (position < text.length()) {
      char c = text.charAt(position++);
      if (c == close) {
        // A doubled close character stands for itself: 'it''s' gives it's.
        if (position < text.length() && text.charAt(position) == close) {
          value.append(close);
          position++;
        } else {
          return value.toString();
        }
      } else if (c == '\\' && backslashEscapes && position < text.length()) {
        // Unlisted escapes give the character itself; \% and \_ keep their backslash, so a LIKE
        // pattern still sees them as escaped.
        char e = text.charAt(position++);
        switch (e) {
          case 'n': value.append('\n'); break;
          case 't': value.append('\t'); break;
          case 'r': value.append('\r'); break;
          case 'b': value.append('\b'); break;
          case '0': value.append('\0'); break;
          // \Z gives the control character 26.
          case 'Z': value.append('\032'); break;
          case '%': case '_': value.append('\\').append(e); break;
          default: value.append(e);
        }
      } else {
        value.append(c);
      }
    }
    // Reached when the text ends before the close character.
    throw new ParseException("A quoted text is not closed at position " + start + ".");
  }
}
