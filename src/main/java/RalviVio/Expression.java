package RalviVio;

/**
 * A node of a parsed SQL expression: a value, a column, a function or a condition.
 */
public abstract class Expression {
  /**
   * The constant value of the node, or null when it has none (a column, a function).
   */
  public ColumnValue getValue() {
    return null;
  }

  /**
   * The SQL text of the node.
   */
  public String getText() {
    return StatementBuilder.create().append(this).toSql();
  }

  @Override
  public String toString() {
    return getText();
  }
}
