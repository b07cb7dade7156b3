package RalviVio;

/**
 * Reads a JSON text into the events of a handler. A parser that is not strict passes text it
 * cannot read as raw text and goes on.
 */
public class JsonParser {
  private JsonHandler handler;
  private boolean strict = true;
  private String text;
  private int at;

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public void setHandler(JsonHandler handler) {
    this.handler = handler;
  }

  /**
   * @throws ParseException for text that is not JSON, in a strict parser
   */
  public void parse(String json) {
    text = json;
    at = 0;
    value(null);
    space();
    if (at < text.length()) {
      fail("Unexpected text after the JSON value");
    }
  }

  private void fail(String message) {
    if (strict) {
      throw new ParseException(message + " at position " + at + ".");
    }
    handler.onRawText(text.substring(at));
    at = text.length();
  }

  private void space() {
    while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
      at++;
    }
  }

  private void value(String key) {
    space();
    if (at >= text.length()) {
      fail("A value was expected");
      return;
    }
    char c = text.charAt(at);
    if (c == '{') {
      at++;
      space();
      while (at < text.length() && text.charAt(at) != '}') {
        space();
        int start = at;
        string();
        String name = text.substring(start + 1, at - 1);
        space();
        if (at >= text.length() || text.charAt(at) != ':') {
          fail("':' was expected");
          return;
        }
        at++;
        handler.onName(name);
        handler.onKeyStart(name);
        value(name);
        handler.onKeyEnd(name);
        space();
        if (at < text.length() && text.charAt(at) == ',') {
          at++;
        }
        space();
      }
      at++;
    } else if (c == '[') {
      at++;
      int index = 0;
      space();
      while (at < text.length() && text.charAt(at) != ']') {
        handler.onArrayIndex(index++, key);
        value(key);
        space();
        if (at < text.length() && text.charAt(at) == ',') {
          at++;
        }
        space();
      }
      at++;
    } else if (c == '"') {
      int start = at;
      string();
      handler.onValue(text.substring(start, at));
    } else {
      int start = at;
      while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
        at++;
      }
      if (at == start) {
        fail("A value was expected");
        return;
      }
      handler.onValue(text.substring(start, at));
    }
  }

  /** Moves past a quoted string. */
  private void string() {
    if (text.charAt(at) != '"') {
      fail("'\"' was expected");
      return;
    }
    for (at++; at < text.length() && text.charAt(at) != '"'; at++) {
      if (text.charAt(at) == '\\') {
        at++;
      }
    }
    at++;
  }
}
