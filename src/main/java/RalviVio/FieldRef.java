package RalviVio;

/**
 * A parameter in the place of a column, as in SELECT @name.
 */
public class FieldRef extends ColumnExpr {
  public FieldRef(BoundValue parameter) {
    super(null, parameter.getLiteral());
    setValueExpression(parameter);
  }
}
