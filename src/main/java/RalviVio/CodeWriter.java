package RalviVio;

/**
 * Writes a script out as source code for the keyword runtime: statements, indented blocks, and
 * the keyword objects built from the tags' expressions (their source text as string literals).
 */
public class CodeWriter implements CodeGenerator {
  /** The name of the run context in the code written. */
  public static final String CONTEXT_VAR = "ctx";

  private final StringBuilder text = new StringBuilder();
  private int depth;
  private boolean lineStart = true;

  public CodeWriter append(String s) {
    if (lineStart) {
      text.append("  ".repeat(depth));
      lineStart = false;
    }
    text.append(s);
    return this;
  }

  public CodeWriter newLine() {
    text.append('\n');
    lineStart = true;
    return this;
  }

  public CodeWriter indent() {
    depth++;
    return this;
  }

  public CodeWriter unindent() {
    depth--;
    return this;
  }

  public CodeWriter endStatement() {
    return append(";").newLine();
  }

  /** A comment with where the tag stands in the script. */
  public CodeWriter appendLocation(TagNode node) {
    return append("// " + node.name + " at " + node.location);
  }

  public CodeWriter appendContextVar() {
    return append(CONTEXT_VAR);
  }

  /** new keyword(item, attr, operator, value, exp, action). */
  public CodeWriter writeTag(String keyword, FormatterExpressionParser item, FormatterExpressionParser attr,
      String operator, FormatterExpressionParser value, FormatterExpressionParser exp, String action) {
    return append("new " + keyword + "(" + literal(item) + ", " + literal(attr) + ", " + literal(operator)
        + ", " + literal(value) + ", " + literal(exp) + ", " + literal(action) + ")");
  }

  /** new keyword(parsers...). */
  public CodeWriter appendParsers(String keyword, FormatterExpressionParser... parsers) {
    StringBuilder args = new StringBuilder();
    for (FormatterExpressionParser p : parsers) {
      args.append(args.length() > 0 ? ", " : "").append(literal(p));
    }
    return append("new " + keyword + "(" + args + ")");
  }

  @Override
  public void visitUnknown(String tagName) {
    append("// " + tagName + " cannot be written as code").newLine();
  }

  private static String literal(Object value) {
    if (value == null) {
      return "null";
    }
    return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        .replace("\r", "\\r").replace("\t", "\\t") + "\"";
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
