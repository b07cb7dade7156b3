package RalviVio;

/**
 * Hooks for rewriting an expression and for testing it against an ExpressionType.
 */
public interface ExprFilter
{
	
	public SqlExpression rewrite(SqlExpression expr);

	public boolean matches(SqlExpression expr, ExpressionType type);

	public boolean matchesAny(SqlExpression expr, ExpressionType type);
}
