package RalviVio;

/**
 * Hooks for rewriting a table name and for testing it against the kind of its table source.
 */
public interface ExprFilter
{
	
	public QualifiedName rewrite(QualifiedName expr);

	public boolean matches(QualifiedName expr, TableSourceType type);

	public boolean matchesAny(QualifiedName expr, TableSourceType type);
}
