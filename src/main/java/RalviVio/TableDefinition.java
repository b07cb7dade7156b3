package RalviVio;

/**
 * A table a cursor reads, by name.
 */
public class TableDefinition {
  private final QualifiedName name;

  public TableDefinition(QualifiedName name) {
    this.name = name;
  }

  public QualifiedName getName() {
    return name;
  }
}
