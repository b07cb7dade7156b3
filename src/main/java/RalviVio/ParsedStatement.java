package RalviVio;

/**
 * A parsed SQL statement: the table (or other object) it acts on, its columns, its WHERE
 * condition and its parameters.
 */
public class ParsedStatement {
  protected QualifiedName table;
  protected ExpressionList columns = new ExpressionList();
  protected Criteria where;
  protected ExpressionList<BoundValue> parameters = new ExpressionList<BoundValue>();

  public ParsedStatement() {
  }

  public ParsedStatement(QualifiedName table) {
    this.table = table;
  }

  public QualifiedName getTable() {
    return table;
  }

  public void setTable(QualifiedName table) {
    this.table = table;
  }

  public String getTableName() {
    return table == null ? null : table.getName();
  }

  /**
   * The name of the object the statement acts on: the table, view or procedure.
   */
  public String getName() {
    return getTableName();
  }

  /**
   * The select list, the SET or INSERT columns with their values, or the column definitions of
   * a CREATE or ALTER TABLE.
   */
  /**
   * The table of the statement, or of its joins, that has the name or alias, or null.
   */
  public QualifiedName findTable(String name) {
    if (table != null && (name.equalsIgnoreCase(table.getName()) || name.equalsIgnoreCase(table.getAlias()))) {
      return table;
    }
    if (this instanceof Limitable) {
      for (JoinClause join : ((Limitable) this).getJoins()) {
        QualifiedName t = join.getTable();
        if (name.equalsIgnoreCase(t.getName()) || name.equalsIgnoreCase(t.getAlias())) {
          return t;
        }
      }
    }
    return null;
  }

  public ExpressionList getColumns() {
    return columns;
  }

  public void setColumns(ExpressionList columns) {
    this.columns = columns;
  }

  public Criteria getWhere() {
    return where;
  }

  public void setWhere(Criteria where) {
    this.where = where;
  }

  /**
   * The parameters in the order they stand in the text; for EXEC or CALL, its arguments.
   */
  public ExpressionList<BoundValue> getParameters() {
    return parameters;
  }

  /**
   * Statements run through a connection; those that have nothing to run do nothing here.
   */
  public void execute(ExecutionContext context) throws Exception {
  }
}
