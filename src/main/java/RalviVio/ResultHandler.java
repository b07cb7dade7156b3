package RalviVio;

/**
 * The query a nested query stands in: it gives the values of the outer columns the nested query
 * refers to.
 */
public interface ResultHandler {
  /**
   * The value of the column in the outer query's current row.
   *
   * @throws FunctionException when the outer query has no such column
   */
  Object getColumnValue(ColumnField column) throws Exception;
}
