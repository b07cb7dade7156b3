package RalviVio;

/**
 * A cursor over the rows a stored procedure gives, as a source of a query.
 */
public class ExecStatementCursor extends TableCursor {
  private final ShowDatabasesStatement exec;

  public ExecStatementCursor(Connection dataSource, ExecModel model, ShowDatabasesStatement exec,
      JoinType type) {
    super(dataSource, model, exec.getTable(), type);
    this.exec = exec;
  }

  @Override
  protected ParsedStatement query() {
    return exec;
  }
}
