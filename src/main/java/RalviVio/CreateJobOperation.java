package RalviVio;

/**
 * Creates a job: its Action (insert, update, upsert, delete, query) on ObjectName, with
 * ConcurrencyMode, ContentType and ExternalIdColumn; ChunkSize splits a query into batches.
 */
class CreateJobOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    HttpRequest request = request(ctx);
    if (!StringUtil.isEmpty(ctx.getInput("ChunkSize"))) {
      request.setHeader("Sforce-Enable-PKChunking", "chunkSize=" + ctx.getInput("ChunkSize"));
    }
    outputElements(ctx, postJob(request, jobsUrl(), tag("operation", ctx.getInput("Action"))
        + tag("object", ctx.getInput("ObjectName")) + tag("externalIdFieldName", ctx.getInput("ExternalIdColumn"))
        + tag("concurrencyMode", ctx.getInput("ConcurrencyMode")) + tag("contentType", ctx.getInput("ContentType"))),
        "jobInfo");
  }
}
