package RalviVio;

/**
 * An item of a select list, GROUP BY, SET or INSERT column list: a column, a function, *, a
 * constant or an arithmetic expression, with its alias and, in SET and INSERT, the value given
 * to the column.
 */
public abstract class ColumnExpr extends Expression {
  protected QualifiedName table;
  protected String name;
  private String alias;
  private Expression valueExpression;

  protected ColumnExpr(QualifiedName table, String name) {
    this.table = table;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public QualifiedName getTable() {
    return table;
  }

  /**
   * The table or alias that qualifies the column, as written, or null.
   */
  public String getTableName() {
    return table == null ? null : table.getName();
  }

  public String getFullName() {
    return table == null ? name : table.getFullName() + "." + name;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public Expression getValueExpression() {
    return valueExpression;
  }

  /** Whether the value given to the column is a parameter, @name. */
  public boolean isParameterReference() {
    return valueExpression instanceof BoundValue && ((BoundValue) valueExpression).isParameter();
  }

  public void setValueExpression(Expression valueExpression) {
    this.valueExpression = valueExpression;
  }
}
