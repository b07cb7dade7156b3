package RalviVio;

/**
 * The two sides of an arithmetic or concatenation operator; the left side is null for a unary
 * minus.
 */
public class OperandPair {
  private final String operator;
  private final Expression left;
  private final Expression right;

  public OperandPair(String operator, Expression left, Expression right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  public String getOperator() {
    return operator;
  }

  public Expression getLeft() {
    return left;
  }

  public Expression getRight() {
    return right;
  }
}
