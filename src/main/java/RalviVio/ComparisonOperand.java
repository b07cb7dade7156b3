package RalviVio;

/**
 * An operator expression used as a value, as in SELECT price * 2 AS total.
 */
public class ComparisonOperand extends ColumnExpr {
  private final OperandPair operands;

  public ComparisonOperand(String alias, OperandPair operands) {
    super(null, operands.getOperator());
    this.operands = operands;
    setAlias(alias);
  }

  public OperandPair getOperands() {
    return operands;
  }
}
