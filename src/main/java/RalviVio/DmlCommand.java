package RalviVio;

/**
 * A DML statement as the data source sends it: the columns it writes, and the rows staged for
 * it in the local table of its own table's name (their columns are the statement's, or Id for a
 * DELETE).
 */
public class DmlCommand {
  private final ParsedStatement statement;

  public DmlCommand(ParsedStatement statement) {
    this.statement = statement;
  }

  public ExpressionList getColumns() {
    return statement.getColumns();
  }

  /** The query of the staged rows. */
  public ParsedStatement getTarget() {
    SelectQuery staged = new SelectQuery(new QualifiedName(statement.getTableName()));
    ExpressionList columns = new ExpressionList();
    for (Object c : statement.getColumns()) {
      columns.add(new ColumnField(((ColumnExpr) c).getName()));
    }
    if (columns.isEmpty()) {
      columns.add(new ColumnField("Id"));
    }
    staged.setColumns(columns);
    return staged;
  }
}
