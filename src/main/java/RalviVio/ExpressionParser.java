/*
 * Evaluates the text of a script's exp attribute in two steps. parse splits the text into tokens,
 * each with its 1-based column, and builds a tree of lambdas by recursive descent; precedence runs
 * from or (loosest) through and, not, comparison, sum and product down to unary and primary.
 * evaluate runs that tree against a map of variables and returns the result as text. Values in the
 * tree are Double, Boolean, String or whatever the map holds, converted when needed by number,
 * truth and text.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The expressions of a script's exp attributes: numbers, 'quoted' or "quoted" strings, words
 * (their own text, or a variable's value), true, false and null; arithmetic (+ - * / %, + joins
 * text), comparisons (== = != <> < <= > >=, numeric when both sides are numbers, else by text),
 * and logic (&& and, || or, ! not), with parentheses.
 */
public class ExpressionParser {
  /**
   * A compiled piece of the expression; each parsing method returns one that closes over its
   * operands.
   */
  private interface Node {
    Object eval(Map<?, ?> variables) throws EvalException;
  }

  private final List<String> tokens = new ArrayList<String>();
  /**
   * The 1-based column where each token starts, kept at the same index as the token, so error can
   * point at the token at position.
   */
  private final List<Integer> columns = new ArrayList<Integer>();
  private final String text;
  private final int line;
  /**
   * Index of the next unread token; parse fails if any remain after the top-level or.
   */
  private int position;
  private Node root;

  private ExpressionParser(String text, int line) {
    this.text = text;
    this.line = line;
  }

  /**
   * Reads an expression; line is the line of the script it starts on, for the messages.
   */
  public static ExpressionParser parse(String text, int line) throws EvalException {
    ExpressionParser p = new ExpressionParser(text, line);
    p.tokenize();
    p.root = p.or();
    if (p.position < p.tokens.size()) {
      throw p.error("Unexpected '" + p.tokens.get(p.position) + "'");
    }
    return p;
  }

  /**
   * The value, as text; variables (a Map, or null) give the values of words.
   */
  public String evaluate(Object variables) throws EvalException {
    // Variables that are not a Map are ignored, so every word then reads as a number or as its own
    // text.
    return text(root.eval(variables instanceof Map ? (Map<?, ?>) variables : null));
  }

  private EvalException error(String message) {
    // Past the last token the column is one beyond the text, as for "a +" where a value is
    // missing.
    int column = position < columns.size() ? columns.get(position) : text.length() + 1;
    return new EvalException(message + " at line " + line + ", column " + column + " of '" + text + "'.");
  }

  private void tokenize() throws EvalException {
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      if (c == '\'' || c == '"') {
        // No escapes exist: a string ends at the next quote of the same kind, and the token keeps
        // both quotes.
        int end = text.indexOf(c, i + 1);
        if (end < 0) {
          // Gives the opening quote a column entry at position, so error reports where the string
          // began.
          position = tokens.size();
          columns.add(i + 1);
          throw error("Unclosed string");
        }
        i = end + 1;
      } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
        while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_.".indexOf(text.charAt(i)) >= 0)) {
          i++;
        }
      } else if (i + 1 < text.length() && List.of("==", "!=", "<>", "<=", ">=", "&&", "||").contains(text.substring(i, i + 2))) {
        i += 2;
      } else {
        i++;
      }
      tokens.add(text.substring(start, i));
      columns.add(start + 1);
    }
  }

  private boolean next(String... options) {
    return position < tokens.size() && List.of(options).contains(tokens.get(position));
  }

  /**
   * Keywords match ignoring case, so OR, And and NOT all work; next, used only for symbols,
   * compares exactly.
   */
  private boolean take(String... options) {
    if (position < tokens.size()) {
      for (String o : options) {
        if (tokens.get(position).equalsIgnoreCase(o)) {
          position++;
          return true;
        }
      }
    }
    return false;
  }

  private Node or() throws EvalException {
    Node left = and();
    while (take("||", "or")) {
      Node l = left, r = and();
      // l and r are copies because left is reassigned in the loop; || skips the right side once
      // the left is true, so errors in the right side are not raised then.
      left = v -> truth(l.eval(v)) || truth(r.eval(v));
    }
    return left;
  }

  private Node and() throws EvalException {
    Node left = not();
    while (take("&&", "and")) {
      Node l = left, r = not();
      left = v -> truth(l.eval(v)) && truth(r.eval(v));
    }
    return left;
  }

  private Node not() throws EvalException {
    // not binds looser than comparison, so "!a == b" means !(a == b).
    if (take("!", "not")) {
      Node n = not();
      return v -> !truth(n.eval(v));
    }
    return comparison();
  }

  private Node comparison() throws EvalException {
    Node left = sum();
    // The operator is read before take consumes it. Only one comparison is taken, so in "1 < 2 <
    // 3" the second "<" stays unread and parse throws.
    String op = position < tokens.size() ? tokens.get(position) : "";
    if (take("==", "=", "!=", "<>", "<=", ">=", "<", ">")) {
      Node l = left, r = sum();
      return v -> {
        Object a = l.eval(v), b = r.eval(v);
        Double x = number(a), y = number(b);
        // Two numbers compare by value, anything else by case-sensitive text: "10" > "9" as
        // numbers, and "abc" < "abd" as text.
        int c = x != null && y != null ? Double.compare(x, y) : text(a).compareTo(text(b));
        switch (op) {
          case "==": case "=": return c == 0;
          case "!=": case "<>": return c != 0;
          case "<=": return c <= 0;
          case ">=": return c >= 0;
          case "<": return c < 0;
          default: return c > 0;
        }
      };
    }
    return left;
  }

  private Node sum() throws EvalException {
    Node left = product();
    while (next("+", "-")) {
      boolean plus = tokens.get(position++).equals("+");
      Node l = left, r = product();
      left = v -> {
        Object a = l.eval(v), b = r.eval(v);
        Double x = number(a), y = number(b);
        if (x != null && y != null) {
          // Results are Double: "1 + 2" gives 3.0, which text prints as "3", while "a" + 1 gives
          // "a1".
          return plus ? x + y : x - y;
        }
        if (plus) {
          return text(a) + text(b);
        }
        throw new EvalException("'" + text(a) + "' - '" + text(b) + "' needs two numbers.");
      };
    }
    return left;
  }

  private Node product() throws EvalException {
    Node left = unary();
    while (next("*", "/", "%")) {
      String o = tokens.get(position++);
      Node l = left, r = unary();
      left = v -> {
        Double x = number(l.eval(v)), y = number(r.eval(v));
        if (x == null || y == null) {
          throw new EvalException("The operator " + o + " needs two numbers.");
        }
        // Division by zero follows double arithmetic, so "1/0" gives Infinity rather than an
        // error.
        return o.equals("*") ? x * y : o.equals("/") ? x / y : x % y;
      };
    }
    return left;
  }

  private Node unary() throws EvalException {
    if (take("-")) {
      Node n = unary();
      return v -> {
        Double x = number(n.eval(v));
        if (x == null) {
          throw new EvalException("The operator - needs a number.");
        }
        return -x;
      };
    }
    return primary();
  }

  private Node primary() throws EvalException {
    if (position >= tokens.size()) {
      throw error("A value was expected");
    }
    String t = tokens.get(position);
    if (take("(")) {
      Node inner = or();
      if (!take(")")) {
        throw error("')' was expected");
      }
      return inner;
    }
    char c = t.charAt(0);
    if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\'' || c == '"')) {
      throw error("Unexpected '" + t + "'");
    }
    position++;
    if (c == '\'' || c == '"') {
      String s = t.substring(1, t.length() - 1);
      return v -> s;
    }
    if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
      Boolean b = Boolean.valueOf(t.toLowerCase());
      return v -> b;
    }
    if (t.equalsIgnoreCase("null")) {
      return v -> null;
    }
    // A word is looked up as a variable first, then read as a number, then kept as its text: with
    // x unset, "x" evaluates to "x".
    return v -> v != null && v.containsKey(t) ? v.get(t) : number(t) != null ? number(t) : t;
  }

  private static Double number(Object value) {
    // Only Double and String values count as numbers; any other variable value is handled as text
    // through its toString.
    if (value instanceof Double) {
      return (Double) value;
    }
    try {
      return value instanceof String ? Double.valueOf(((String) value).trim()) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static boolean truth(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    Double n = number(value);
    // Numbers are true when not zero; other values are true when not null, not empty and not
    // "false" in any case. So "0" is false and "no" is true.
    return n != null ? n != 0 : value != null && !text(value).isEmpty() && !text(value).equalsIgnoreCase("false");
  }

  private static String text(Object value) {
    if (value instanceof Double) {
      double d = (Double) value;
      // Whole values print without a fraction (2.0 as "2"); other values, infinity and NaN use
      // Double's own text.
      return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
    return value == null ? "" : value.toString();
  }
}
