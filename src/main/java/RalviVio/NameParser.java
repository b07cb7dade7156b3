package RalviVio;

/**
 * Reads a dotted name of one to three parts, any of which may be *.
 */
public final class NameParser {
  private NameParser() {
  }

  /**
   * Returns {catalog, schema, name}; the parts not written are null.
   */
  public static String[] parseName(SqlEscaper parser) {
    String[] parts = new String[3];
    int count = 0;
    do {
      Token t = parser.next();
      if (!t.isName() && t.kind != Token.Kind.STRING && !t.equals("*")) {
        throw parser.error("A name was expected", t);
      }
      if (count == 3) {
        throw parser.error("A name has at most three parts", t);
      }
      parts[count++] = t.text;
    } while (parser.accept("."));
    String[] names = new String[3];
    System.arraycopy(parts, 0, names, 3 - count, count);
    return names;
  }
}
