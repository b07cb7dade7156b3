package RalviVio;

/**
 * A statement a command runs, on the context of its connection.
 */
public class CommandExecution {
  private final ParsedStatement statement;
  private final ResolveContext context;

  public CommandExecution(ParsedStatement statement, ResolveContext context) {
    this.statement = statement;
    this.context = context;
  }

  public ParsedStatement getStatement() {
    return statement;
  }

  public ResolveContext getContext() {
    return context;
  }
}
