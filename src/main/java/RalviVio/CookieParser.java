/*
 * Splits Set-Cookie text on semicolons into trimmed name and value pairs; parseAll builds the list
 * that findValue and hasAttribute then scan, matching names without regard to case.
 */
package RalviVio;

import java.util.Vector;

/**
 * The name=value pairs (or bare attributes) of a Set-Cookie text, separated by semicolons.
 */
class CookieParser {
  private final String name;
  private final String value;

  private CookieParser(String name, String value) {
    this.name = name;
    this.value = value;
  }

  static Vector<CookieParser> parseAll(String text) {
    Vector<CookieParser> pairs = new Vector<CookieParser>();
    // Null text is read as empty. A part without '=' becomes a bare attribute with value "", and
    // parts whose trimmed name is empty are dropped, so "a=1; ; Secure" gives a=1 and Secure.
    for (String part : (text == null ? "" : text).split(";")) {
      int eq = part.indexOf('=');
      String name = (eq < 0 ? part : part.substring(0, eq)).trim();
      if (!name.isEmpty()) {
        pairs.add(new CookieParser(name, eq < 0 ? "" : part.substring(eq + 1).trim()));
      }
    }
    return pairs;
  }

  /** The value of the attribute of the name (any case), or "". */
  static String findValue(Vector<CookieParser> pairs, String name) {
    // When a name repeats, the first pair wins.
    for (CookieParser p : pairs) {
      if (p.name.equalsIgnoreCase(name)) {
        return p.value;
      }
    }
    return "";
  }

  static boolean hasAttribute(Vector<CookieParser> pairs, String name) {
    for (CookieParser p : pairs) {
      if (p.name.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  String getName() {
    return name;
  }

  String getValue() {
    return value;
  }
}
