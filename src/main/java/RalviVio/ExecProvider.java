package RalviVio;

/**
 * A connection that runs queries itself, locally, over the rows its data source gives.
 */
public interface ExecProvider extends Connection {
  RootModel getRoot();

  Connection getDataSource() throws Exception;

  @Override
  default Connection getDelegate() throws Exception {
    return getDataSource();
  }

  /**
   * A cursor over the rows of one table (or EXEC) of the FROM clause of source.
   */
  CursorHandler createCursor(ParsedStatement source, QualifiedName name, JoinType type)
      throws Exception;

  ResultRows executeDirect(ReportQuery query, ParameterList parameters, int executionMode,
      QueryContext context, ResultHandler outer) throws Exception;

  ResultRows prepare(ResultNode query) throws Exception;

  void release() throws Exception;
}
