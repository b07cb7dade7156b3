package RalviVio;

/**
 * A constant in the place of a column, as in SELECT 1.
 */
public class LiteralOperand extends ColumnExpr {
  public LiteralOperand(BoundValue value) {
    super(null, value.getLiteral());
    setValueExpression(value);
  }

  @Override
  public ColumnValue getValue() {
    return getValueExpression().getValue();
  }
}
