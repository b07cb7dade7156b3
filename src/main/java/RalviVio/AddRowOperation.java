package RalviVio;

/**
 * Sends the records of a batch to create.
 */
class AddRowOperation extends RowOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    outputResults(context, answer(context, "create", records(context, false)));
  }
}
