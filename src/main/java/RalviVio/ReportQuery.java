package RalviVio;

/**
 * A query that returns rows; nested when it stands inside another statement.
 */
public abstract class ReportQuery extends Limitable {
  protected boolean nested;

  protected ReportQuery(QualifiedName table) {
    super(table);
  }

  public boolean isNested() {
    return nested;
  }
}
