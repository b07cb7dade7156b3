package RalviVio;

/**
 * A function call such as COUNT(*), [dbo].f(a, 1) or CASE, whose arguments are an optional
 * operand, then condition/value pairs, then the ELSE value.
 */
public class FunctionExpr extends ColumnExpr {
  private final QualifiedName qualifier;
  private final ExpressionList<Expression> arguments;

  public FunctionExpr(String name, ExpressionList arguments) {
    this(name, (QualifiedName) null, arguments);
  }

  public FunctionExpr(String name, QualifiedName qualifier, ExpressionList arguments) {
    super(null, name);
    this.qualifier = qualifier;
    this.arguments = arguments;
  }

  public FunctionExpr(String name, String alias, ExpressionList arguments) {
    this(name, (QualifiedName) null, arguments);
    setAlias(alias);
  }

  public QualifiedName getQualifier() {
    return qualifier;
  }

  public boolean hasQualifier() {
    return qualifier != null;
  }

  public ExpressionList<Expression> getArguments() {
    return arguments;
  }

  @Override
  public String getFullName() {
    return qualifier == null ? name : qualifier.getFullName() + "." + name;
  }
}
