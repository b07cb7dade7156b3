package RalviVio;

/**
 * INSERT INTO table (columns) VALUES (values): each column holds its value.
 */
public class InsertStatement extends ParsedStatement {
  public InsertStatement(QualifiedName table) {
    super(table);
  }
}
