package RalviVio;

/**
 * DELETE FROM table WHERE ...
 */
public class DeleteStatement extends ParsedStatement {
  public DeleteStatement(QualifiedName table) {
    super(table);
  }
}
