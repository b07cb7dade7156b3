package RalviVio;

/**
 * Sends the records of a batch to update.
 */
class UpdateRowOperation extends RowOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    outputResults(context, answer(context, "update", records(context, true)));
  }
}
