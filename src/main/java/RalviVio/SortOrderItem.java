/*
 * Holds one ORDER BY item; nullsFirst is null when no NULLS clause was given.
 */
package RalviVio;

/**
 * An ORDER BY item: expression [ASC|DESC] [NULLS FIRST|LAST].
 */
public class SortOrderItem {
  private final Expression expression;
  private final SortOrder order;
  private final Boolean nullsFirst;

  public SortOrderItem(Expression expression, SortOrder order, Boolean nullsFirst) {
    this.expression = expression;
    this.order = order;
    this.nullsFirst = nullsFirst;
  }

  public Expression getExpression() {
    return expression;
  }

  public SortOrder getOrder() {
    return order;
  }

  /**
   * Tells an absent NULLS clause apart from NULLS LAST, since isNullsFirst gives false for both.
   */
  public boolean hasNullsOrder() {
    return nullsFirst != null;
  }

  public boolean isNullsFirst() {
    return Boolean.TRUE.equals(nullsFirst);
  }
}
