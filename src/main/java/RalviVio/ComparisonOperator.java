/*
 * Maps comparison operators to and from their SQL text; fromText looks the text up exactly, with
 * <> as its one alias.
 */
package RalviVio;

/**
 * The operators of a comparison, with their SQL text.
 */
public enum ComparisonOperator {
  EQUAL("="), NOT_EQUAL("!="), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="),
  LIKE("LIKE"), IN("IN"), NOT_IN("NOT IN"), IS("IS"), IS_NOT("IS NOT");

  private final String text;

  ComparisonOperator(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  /**
   * The match is case-sensitive, so "like" gives null, as does any unknown text.
   */
  public static ComparisonOperator fromText(String text) {
    if ("<>".equals(text)) {
      return NOT_EQUAL;
    }
    for (ComparisonOperator op : values()) {
      if (op.text.equals(text)) {
        return op;
      }
    }
    return null;
  }
}
