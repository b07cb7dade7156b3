package RalviVio;

/**
 * CREATE TABLE table (column definitions): the columns are ColumnItems.
 */
public class CreateTableStatement extends ParsedStatement {
  public CreateTableStatement(QualifiedName table) {
    super(table);
  }
}
