/*
 * Holds the table of a DROP TABLE statement and whether IF EXISTS was given.
 */
package RalviVio;

public class DropTableStatement extends ParsedStatement {
  private final boolean ifExists;

  public DropTableStatement(QualifiedName table, boolean ifExists) {
    super(table);
    this.ifExists = ifExists;
  }

  public boolean isIfExists() {
    return ifExists;
  }
}
