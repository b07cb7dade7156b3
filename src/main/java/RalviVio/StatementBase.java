package RalviVio;

/**
 * A statement a connector answers itself instead of its database: execute checks it (validate)
 * and runs it (executeStatement) with its parameters.
 */
abstract class StatementBase {
  protected SqlStatement statement;
  protected ParameterList parameters;
  protected JdbcConnector provider;

  public ResultRows execute(JdbcConnector provider, SqlStatement statement, ParameterList parameters)
      throws Exception {
    this.provider = provider;
    this.statement = statement;
    this.parameters = parameters;
    validate();
    return executeStatement();
  }

  protected void validate() throws Exception {
    if (statement.getStatement() == null) {
      throw new FunctionException("Query", ErrorFactory.formatMessage("The statement '{0}' could not be read.",
          statement.getText()));
    }
  }

  protected abstract ResultRows executeStatement() throws Exception;
}
