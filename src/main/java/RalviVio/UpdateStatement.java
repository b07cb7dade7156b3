package RalviVio;

/**
 * UPDATE table [USE INDEX (key columns)] SET column = value, ... WHERE ...: each column holds its
 * value. Key columns ask for the update to be made row by row, each row found by its values.
 */
public class UpdateStatement extends ParsedStatement {
  protected ExpressionList<ColumnExpr> keyExpressions = new ExpressionList<ColumnExpr>();
  protected ExpressionList<String> hints = new ExpressionList<String>();

  public UpdateStatement(QualifiedName table) {
    super(table);
  }

  public ExpressionList<ColumnExpr> getKeyExpressions() {
    return keyExpressions;
  }

  /**
   * The tables the rows to update come from: the updated table itself.
   */
  public ExpressionList<JoinClause> getSources() {
    ExpressionList<JoinClause> sources = new ExpressionList<JoinClause>();
    sources.add(new JoinClause(table, JoinType.INNER, null));
    return sources;
  }

  /**
   * The table hints of the statement; the parser keeps none.
   */
  public ExpressionList<String> getHints() {
    return hints;
  }
}
