package RalviVio;

/**
 * Deletes the records of a batch by their ids.
 */
class DeleteRowOperation extends RowOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    StringBuilder ids = new StringBuilder();
    for (int i = 0; i < context.getInputRow().getCount("id"); i++) {
      ids.append(element("ids", context.getInputRow().getField("id", i)));
    }
    outputResults(context, answer(context, "delete", ids.toString()));
  }
}
