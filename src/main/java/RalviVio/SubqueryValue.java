package RalviVio;

/**
 * A nested SELECT used as a value, as in x IN (SELECT ...) or EXISTS (SELECT ...).
 */
public class SubqueryValue extends Expression {
  private final ReportQuery query;

  public SubqueryValue(ReportQuery query) {
    this.query = query;
  }

  public ReportQuery getQuery() {
    return query;
  }
}
