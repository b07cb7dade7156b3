package RalviVio;

import java.util.List;

/**
 * A query run locally, with what its data source said it could do of it.
 */
public class QueryContext {
  private final ParsedStatement statement;
  private QueryEvaluator.Evaluation evaluation;

  public QueryContext(ParsedStatement statement) {
    this.statement = statement;
  }

  public ParsedStatement getStatement() {
    return statement;
  }

  public void setEvaluation(List<Object> unsupported, Object resolved, QueryEvaluator.Status status) {
    this.evaluation = new QueryEvaluator.Evaluation(status, unsupported, resolved);
  }
}
