package RalviVio;

/**
 * DESCRIBE table: lists the columns of the table.
 */
public class ShowProcessListStatement extends ParsedStatement {
  public ShowProcessListStatement(QualifiedName table) {
    super(table);
  }
}
