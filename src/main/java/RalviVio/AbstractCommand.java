package RalviVio;

/**
 * A command that stages the values of a statement, as parameters, as a row of the local table
 * the command names (getConnection), for the data source to send later; a column Parent.Field is
 * kept as Parent_Field (StringUtil.escapeName), the name the data source reads it by.
 */
abstract class AbstractCommand {
  protected CommandExecution execution;
  protected ParameterList parameters = new ParameterList();

  /** Runs the command for the statement with its parameters. */
  public void run(CommandExecution execution, ParameterList parameters) throws Exception {
    this.execution = execution;
    this.parameters = parameters == null ? new ParameterList() : parameters;
    execute();
  }

  /** The local table the rows are staged in. */
  protected abstract QualifiedName getConnection();

  /** Makes the staging table, with a text column per parameter, when it does not exist. */
  protected void prepare() throws Exception {
    BulkRowsTable table = execution.getContext().getTable();
    if (!table.tableExists(getConnection())) {
      FieldDescription[] columns = new FieldDescription[execution.getStatement().getColumns().size()];
      for (int i = 0; i < columns.length; i++) {
        columns[i] = new FieldDescription(StringUtil.escapeName(((ColumnExpr) execution.getStatement().getColumns()
            .get(i)).getName()), java.sql.Types.VARCHAR, 0);
      }
      table.createTable(getConnection(), columns);
    }
  }

  /** Stages the parameters as a row. */
  protected void execute() throws Exception {
    ResultRow row = new MapResultRow();
    for (Parameter p : parameters) {
      row.set(StringUtil.escapeName(p.getName()), p.getValue() == null ? null : ValueConverter.DEFAULT.format(p.getValue()));
    }
    execution.getContext().getTable().insertRows(getConnection(), row);
  }
}
