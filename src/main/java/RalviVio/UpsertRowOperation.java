package RalviVio;

/**
 * Sends the records of a batch to upsert, matched on their external id field (externalidcolumn,
 * by default Id).
 */
class UpsertRowOperation extends RowOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    String externalId = context.getInput("externalidcolumn");
    outputResults(context, answer(context, "upsert", element("externalIDFieldName",
        StringUtil.isBlank(externalId) ? "Id" : externalId) + records(context, true)));
  }
}
