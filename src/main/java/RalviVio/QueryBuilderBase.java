package RalviVio;

/**
 * The base of the builders of the data source's queries.
 */
public abstract class QueryBuilderBase {
  /**
   * The select list of a nested query, its columns by name; * stands for every column the
   * connection describes for the query's table.
   */
  public String buildSelectColumns(Connection connection, ReportQuery query) throws Exception {
    StringBuilder columns = new StringBuilder();
    for (Object c : query.getColumns()) {
      if (c instanceof AllColumns && connection != null) {
        for (FieldDescription f : connection.getColumns(null, null, query.getTableName())) {
          columns.append(columns.length() > 0 ? "," : "").append(f.getName());
        }
      } else if (c instanceof ColumnField) {
        columns.append(columns.length() > 0 ? "," : "").append(((ColumnField) c).getName());
      } else {
        throw new ApiException("sql:in", "A nested query can only select columns.");
      }
    }
    return columns.toString();
  }
}
