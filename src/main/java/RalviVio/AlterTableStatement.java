package RalviVio;

/**
 * ALTER TABLE table ADD|DROP|MODIFY [COLUMN] column: the columns are ColumnItems.
 */
public class AlterTableStatement extends ParsedStatement {
  private final String action;

  public AlterTableStatement(QualifiedName table, String action) {
    super(table);
    this.action = action;
  }

  public String getAction() {
    return action;
  }

  /** What the statement changes: the columns, of the table. */
  public ResultColumnBase getAlteration() {
    return new ResultColumnBase(new SourceNode(TableSourceType.SimpleTable, getTable()), getColumns(),
        false, false, false) { };
  }
}
