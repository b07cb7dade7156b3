package RalviVio;

/**
 * Replaces the column expressions it matches by equivalent ones.
 */
public interface ExprRewriter {
  ColumnExpr rewrite(ColumnExpr expr) throws Exception;

  boolean matches(ColumnExpr expr);
}
