package RalviVio;

/**
 * The answer to a prepare: the statement id, its result columns and its parameters.
 */
public class PreparedOkPacket {
  private final int statementId;
  private final ColumnInfo[] columns;
  private final ColumnInfo[] parameters;

  public PreparedOkPacket(int statementId, ColumnInfo[] columns, ColumnInfo[] parameters) {
    this.statementId = statementId;
    this.columns = columns;
    this.parameters = parameters;
  }

  public int getStatementId() {
    return statementId;
  }

  public ColumnInfo[] getColumns() {
    return columns;
  }

  public ColumnInfo[] getParameters() {
    return parameters;
  }
}
