package RalviVio;

/**
 * Outputs the information of the batch BatchId of the job JobId.
 */
class GetBatchOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    outputElements(ctx, document(request(ctx).get(jobsUrl() + ctx.getInput("JobId") + ("/batch/" + ctx.getInput("BatchId")))), "batchInfo");
  }
}
