package RalviVio;

/**
 * Sets the state of the job JobId to Aborted.
 */
class AbortJobOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    outputElements(ctx, postJob(request(ctx), jobUrl(ctx, ""), tag("state", "Aborted")), "jobInfo");
  }
}
