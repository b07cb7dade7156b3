package RalviVio;

/**
 * left operator right, as in a = 1, name LIKE 'A%' ESCAPE '\', id IN (1, 2), x IS NOT NULL, or
 * a > ANY (SELECT ...) where ANY is the qualifier.
 */
public class ComparisonExpr extends Criteria {
  private final Expression left;
  private final ComparisonOperator operator;
  private final String qualifier;
  private final Expression right;
  private final Expression escape;

  public ComparisonExpr(Expression left, ComparisonOperator operator, Expression right) {
    this(left, operator, null, right, null);
  }

  public ComparisonExpr(Expression left, ComparisonOperator operator, String qualifier,
      Expression right, Expression escape) {
    this.left = left;
    this.operator = operator;
    this.qualifier = qualifier;
    this.right = right;
    this.escape = escape;
  }

  public Expression getLeft() {
    return left;
  }

  public Expression getRight() {
    return right;
  }

  public ComparisonOperator getOperator() {
    return operator;
  }

  public String getOperatorText() {
    return operator.getText();
  }

  public String getQualifier() {
    return qualifier;
  }

  public Expression getEscape() {
    return escape;
  }

  /** The name of the left side when it is a column, as qualified. */
  public String getLeftName() {
    return left instanceof ColumnExpr ? ((ColumnExpr) left).getFullName() : null;
  }

  /** The name of the right side when it is a column, as qualified. */
  public String getRightName() {
    return right instanceof ColumnExpr ? ((ColumnExpr) right).getFullName() : null;
  }

  /** Whether the operator is a negated one: !=, NOT IN, NOT LIKE, IS NOT. */
  public boolean isNegated() {
    String text = getOperatorText();
    return text.startsWith("NOT") || text.equals("IS NOT") || text.equals("!=") || text.equals("<>");
  }
}
