package RalviVio;

/**
 * Outputs the results of the batch BatchId of the job JobId: a row per record (Id, Success,
 * Created, and the error), read as CSV or, with ContentType XML, as XML.
 */
class GetBatchResultsOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    String results = request(ctx).get(jobsUrl() + ctx.getInput("JobId") + ("/batch/" + ctx.getInput("BatchId") + "/result"));
    if (results.trim().startsWith("<")) {
      outputElements(ctx, document(results), "result");
    } else {
      outputCsv(ctx, results);
    }
  }
}
