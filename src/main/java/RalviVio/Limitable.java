/*
 * Carries the parts of a parsed SELECT-like statement beyond its table, read through getters that
 * subclasses fill in. Limit and offset start at -1, meaning not given. The lists start empty
 * rather than null, while having stays null until set.
 */
package RalviVio;

/**
 * A SELECT-like statement: joins, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET (-1 when not
 * given), DISTINCT.
 */
public abstract class Limitable extends ParsedStatement {
  protected ExpressionList<JoinClause> joins = new ExpressionList<JoinClause>();
  protected ExpressionList<ColumnExpr> groupBy = new ExpressionList<ColumnExpr>();
  protected Criteria having;
  protected ExpressionList<SortOrderItem> orderBy = new ExpressionList<SortOrderItem>();
  protected int limit = -1;
  protected int offset = -1;
  protected boolean distinct;

  protected Limitable(QualifiedName table) {
    super(table);
  }

  /** The join criteria: the joins. */
  public ExpressionList<JoinClause> getItems() {
    // Returns the same list as getJoins, not a copy.
    return joins;
  }

  public ExpressionList<JoinClause> getJoins() {
    return joins;
  }

  public ExpressionList<ColumnExpr> getGroupBy() {
    return groupBy;
  }

  public Criteria getHaving() {
    return having;
  }

  public ExpressionList<SortOrderItem> getOrderBy() {
    return orderBy;
  }

  public int getLimit() {
    return limit;
  }

  public int getOffset() {
    return offset;
  }

  public boolean isDistinct() {
    return distinct;
  }
}
