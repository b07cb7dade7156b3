package RalviVio;

public class SelectQuery extends ReportQuery {
  public SelectQuery(QualifiedName table) {
    super(table);
  }
}
