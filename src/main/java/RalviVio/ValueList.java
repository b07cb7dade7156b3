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
}
