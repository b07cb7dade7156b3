/*
 * Holds the single expression a NOT criterion negates, fixed at construction.
 */
package RalviVio;

public class NotCriteria extends Criteria {
  private final Expression operand;

  public NotCriteria(Expression operand) {
    this.operand = operand;
  }

  public Expression getOperand() {
    return operand;
  }
}
