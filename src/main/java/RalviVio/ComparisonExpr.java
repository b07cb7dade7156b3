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
}
