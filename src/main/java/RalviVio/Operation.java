package RalviVio;

/**
 * An operation of a data source: it reads its inputs from the context, sends its call, and
 * outputs the rows of the answer to the context.
 */
public interface Operation {
  /** The operation's descriptor, an rsb:info element. */
  String getDescription();

  void execute(ExecutionContext context) throws FunctionException;
}
