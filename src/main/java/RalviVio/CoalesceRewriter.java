package RalviVio;

/**
 * Rewrites COALESCE(a, b, c) as CASE WHEN a IS NOT NULL THEN a WHEN b IS NOT NULL THEN b ELSE c.
 */
final class CoalesceRewriter implements ExprRewriter
{
  private static final String FUNCTION_NAME = "COALESCE";

  @Override
  public ColumnExpr rewrite(ColumnExpr expr) throws Exception
  {
    // The cast below relies on matches() having confirmed a FunctionExpr.
    if (! StringUtil.equalsIgnoreCase(FUNCTION_NAME, expr.getName()))
    {
      // Bad call.
      return expr;
    }

    // CASE without an operand: a condition/value pair for each parameter but
    // the last one, which becomes the fallback value.
    ColumnList parameters = new ColumnList();
    // The null first slot stands for the absent CASE operand.
    parameters.add(null);
    FunctionExpr oldCoalesce = (FunctionExpr) expr;
    for (int i = 0; i < oldCoalesce.getParameters().size() - 1; ++i)
    {
      Expression current = (Expression) oldCoalesce.getParameters().get(i);
      parameters.add(new ComparisonExpr(
          current, ComparisonOp.IS_NOT, new FilterValueHolder(ValueFactory.nullValue())));
      parameters.add(current);
    }
    parameters.add(oldCoalesce.getParameters().get(oldCoalesce.getParameters().size() - 1));
    if (oldCoalesce.hasQualifier())
    {
      return new FunctionExpr("CASE", oldCoalesce.getQualifier(), parameters);
    }
    else
    {
      return new FunctionExpr("CASE", parameters);
    }
  }

  @Override
  public boolean matches(ColumnExpr expr)
  {
    if (!(expr instanceof FunctionExpr))
    {
      return false;
    }

    FunctionExpr function = (FunctionExpr) expr;
    // Requires at least two arguments, so the rewrite always has one condition pair plus a
    // fallback.
    return StringUtil.equalsIgnoreCase(FUNCTION_NAME, function.getName()) && function.getParameters().size() > 1;
  }
}
