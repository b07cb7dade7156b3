package RalviVio;

/**
 * A SELECT with GROUP BY: one row per group.
 */
public class AggregateReport extends SelectQuery {
  public AggregateReport(QualifiedName table) {
    super(table);
  }
}
