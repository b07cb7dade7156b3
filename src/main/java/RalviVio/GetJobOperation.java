package RalviVio;

/**
 * Outputs the information of the job JobId.
 */
class GetJobOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    outputElements(ctx, document(request(ctx).get(jobUrl(ctx, ""))), "jobInfo");
  }
}
