package RalviVio;

/**
 * Asks for the next records of a query (input querylocator) and outputs them as a query does.
 */
class QueryMoreOperation extends SoapOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    QueryOperation.outputRecords(context, call(context, "queryMore",
        element("queryLocator", context.getInput("querylocator"))));
  }
}
