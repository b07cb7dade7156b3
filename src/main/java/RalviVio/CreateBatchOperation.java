package RalviVio;

/**
 * Adds a batch to the job JobId: Aggregate holds its records (or the query of a query job) in
 * the ContentType (XML by default, or CSV).
 */
class CreateBatchOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    HttpRequest request = request(ctx);
    String type = ctx.getInput("ContentType");
    request.setContentType(type != null && type.toUpperCase().contains("CSV") ? "text/csv; charset=UTF-8"
        : "application/xml; charset=UTF-8");
    request.setPostData(ctx.getInput("Aggregate"));
    outputElements(ctx, document(request.post(jobUrl(ctx, "/batch"))), "batchInfo");
  }
}
