package RalviVio;

/**
 * UPDATE table SET column = value, ... WHERE ...: each column holds its value.
 */
public class UpdateStatement extends ParsedStatement {
  public UpdateStatement(QualifiedName table) {
    super(table);
  }
}
