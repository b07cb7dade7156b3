package RalviVio;

/**
 * Sets the state of the job JobId to Closed.
 */
class CloseJobOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    outputElements(ctx, postJob(request(ctx), jobUrl(ctx, ""), tag("state", "Closed")), "jobInfo");
  }
}
