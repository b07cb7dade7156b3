package RalviVio;

/**
 * ALTER TABLE table ADD|DROP|MODIFY [COLUMN] column: the columns are ColumnItems.
 */
public class AlterTableStatement extends ParsedStatement {
  public AlterTableStatement(QualifiedName table) {
    super(table);
  }

  /** What the statement changes: the columns, of the table. */
  public ResultColumnBase getAlteration() {
    return new ResultColumnBase(new SourceNode(TableSourceType.SimpleTable, getTable()), getColumns(),
        false, false, false) { };
  }
}
