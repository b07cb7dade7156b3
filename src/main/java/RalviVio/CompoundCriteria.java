/*
 * A condition node holding two sides joined by an AND or OR operator; each side may be any
 * Expression.
 */
package RalviVio;

/**
 * Two conditions joined by AND or OR.
 */
public class CompoundCriteria extends Criteria {
  private final Expression left;
  private final LogicalOperator operator;
  private final Expression right;

  public CompoundCriteria(Expression left, LogicalOperator operator, Expression right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Expression getLeft() {
    return left;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public Expression getRight() {
    return right;
  }
}
