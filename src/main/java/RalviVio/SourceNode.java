package RalviVio;

/**
 * A source of rows in a query plan: a table, a nested query or a nested join, under its name.
 */
public class SourceNode extends NodeBase {
  private final TableSourceType type;
  private final QualifiedName name;

  public SourceNode(TableSourceType type, QualifiedName name) {
    this.type = type;
    this.name = name;
  }

  public TableSourceType getType() {
    return type;
  }

  public QualifiedName getName() {
    return name;
  }
}
