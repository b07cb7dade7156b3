package RalviVio;

/**
 * The list of an IN (a, b, c).
 */
public class ValueList extends Expression {
  private final ExpressionList<Expression> values;

  public ValueList(ExpressionList<Expression> values) {
    this.values = values;
  }

  public ExpressionList<Expression> getValues() {
    return values;
  }

  /** The list as its SQL text, (a, b, c). */
  @Override
  public ColumnValue getValue() {
    return new ColumnValue(DataType.STRING, getText());
  }
}
