package RalviVio;

/**
 * A column, optionally qualified by its table or alias; in SET and INSERT, with its value.
 */
public class ColumnField extends ColumnExpr {
  public ColumnField(String name) {
    super(null, name);
  }

  public ColumnField(QualifiedName table, String name) {
    super(table, name);
  }

  public ColumnField(String name, Expression value) {
    super(null, name);
    setValueExpression(value);
  }

  /** The name of the parameter the column's value refers to. */
  public String getParameterName() {
    return ((BoundValue) getValueExpression()).getParameterName();
  }
}
