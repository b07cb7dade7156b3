package RalviVio;

/**
 * Gives a data source that cannot run a query a second chance, with the rewrites its
 * configuration names in NormalizationOptions applied (COALESCE as CASE): when the source can run
 * the rewritten query whole, it runs it.
 */
final class QueryCaseProcessor {
  private final ConnectionConfig config;

  QueryCaseProcessor(ConnectionConfig config) {
    this.config = config;
  }

  /**
   * The rows of the rewritten query from the data source, or null when there was nothing to
   * rewrite or the source cannot run it either; the query keeps the rewrites.
   */
  public ResultRows process(ReportQuery query, ParameterList parameters, int executionMode,
      ExecModel model, Connection source) throws Exception {
    NormalizationSettings settings = NormalizationSettings.parse(
        config.getProperty(OptionKey.NormalizationOptions.name()));
    if (!(source instanceof QueryEvaluator) || !rewrite(query, settings)) {
      return null;
    }
    ResultNode node = new ResultNode(new SqlStatement(query), 1);
    if (((QueryEvaluator) source).evaluate(node).getStatus() != QueryEvaluator.Status.Complete) {
      return null;
    }
    return source.executeQuery(node, parameters, executionMode);
  }

  /**
   * Applies the rewrites the settings name to the columns, WHERE and HAVING of a statement.
   *
   * @return whether anything was rewritten
   */
  static boolean rewrite(ParsedStatement statement, NormalizationSettings settings) throws Exception {
    if (settings == null || !settings.isEnabled(NormalizationSettings.COALESCE_TO_CASE)) {
      return false;
    }
    CaseRewriter rewriter = new CaseRewriter();
    ExpressionList columns = statement.getColumns();
    for (int i = 0; i < columns.size(); i++) {
      if (columns.get(i) instanceof ColumnExpr) {
        columns.set(i, rewriter.apply((ColumnExpr) columns.get(i)));
      }
    }
    statement.setWhere((Criteria) rewriter.apply(statement.getWhere()));
    if (statement instanceof Limitable) {
      Limitable select = (Limitable) statement;
      select.having = (Criteria) rewriter.apply(select.having);
    }
    return rewriter.rewritten;
  }

  /**
   * Rewrites the functions that an ExprRewriter matches, keeping their alias.
   */
  private static final class CaseRewriter extends FormulaRewriter {
    private final ExprRewriter[] rewriters = { new CoalesceRewriter() };
    private boolean rewritten;

    @Override
    protected ColumnExpr rewriteFunction(FunctionExpr input) throws Exception {
      ColumnExpr output = super.rewriteFunction(input);
      for (ExprRewriter r : rewriters) {
        if (r.matches(output)) {
          output = r.rewrite(output);
          output.setAlias(input.getAlias());
          rewritten = true;
        }
      }
      return output;
    }

    Expression apply(Expression e) throws Exception {
      if (e == null) {
        return null;
      }
      mode = TraversalMode.NONE;
      return applyRewrite(e) ? getResult() : e;
    }
  }
}
