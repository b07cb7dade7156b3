/*
 * Rewrites a COALESCE call with two or more arguments into an operand-less CASE expression with
 * the same qualifier. matches accepts only function expressions named COALESCE, in any case, with
 * more than one argument. rewrite casts its input to FunctionExpr, so callers should check matches
 * first.
 */
package RalviVio;

final class CoalesceRewriter implements ExprRewriter
{
  private static final String FUNCTION_NAME = "COALESCE";

  @Override
  public ColumnExpr rewrite(ColumnExpr expr) throws Exception
  {
    if (! StringUtil.equalsIgnoreCase(FUNCTION_NAME, expr.getName()))
    {
      // Bad call.
      return expr;
    }

    // CASE without an operand: a condition/value pair for each parameter but
    // the last one, which becomes the fallback value.
    ExpressionList parameters = new ExpressionList();
    // The leading null fills the CASE operand slot, which stays empty.
    parameters.add(null);
    FunctionExpr oldCoalesce = (FunctionExpr) expr;
    // Example: COALESCE(a, b, c) yields CASE parameters [null, a IS NOT NULL, a, b IS NOT NULL, b,
    // c].
    for (int i = 0; i < oldCoalesce.getArguments().size() - 1; ++i)
    {
      Expression current = oldCoalesce.getArguments().get(i);
      parameters.add(new ComparisonExpr(
          current, ComparisonOperator.IS_NOT, new BoundValue(ValueFactory.nullValue())));
      parameters.add(current);
    }
    parameters.add(oldCoalesce.getArguments().get(oldCoalesce.getArguments().size() - 1));
    // Keeps the original qualifier so the CASE carries it over.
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
    return StringUtil.equalsIgnoreCase(FUNCTION_NAME, function.getName()) && function.getArguments().size() > 1;
  }
}
