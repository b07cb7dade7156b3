package RalviVio;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs a query (Query) as a Bulk API job, or reads the batch BatchId of the job JobId, and
 * outputs the records of its results; ChunkSize splits the query into batches, and with
 * SkipErrors a failed batch outputs nothing instead of failing.
 */
class QueryBatchOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    HttpRequest request = request(ctx);
    String job = ctx.getInput("JobId");
    String batch = ctx.getInput("BatchId");
    if (StringUtil.isEmpty(job)) {
      String query = ctx.getInput("Query");
      String object = query.replaceAll("(?is).*\\bFROM\\s+(\\w+).*", "$1");
      if (!StringUtil.isEmpty(ctx.getInput("ChunkSize"))) {
        request.setHeader("Sforce-Enable-PKChunking", "chunkSize=" + ctx.getInput("ChunkSize"));
      }
      job = SalesforceSession.text(postJob(request, jobsUrl(), tag("operation", "query") + tag("object", object)
          + tag("concurrencyMode", ctx.getInput("ConcurrencyMode")) + tag("contentType", "CSV")), "id");
      request.setContentType("text/csv; charset=UTF-8");
      request.setPostData(query);
      batch = SalesforceSession.text(document(request.post(jobsUrl() + job + "/batch")), "id");
    }
    String url = jobsUrl() + job + "/batch/" + batch;
    request.setPostData(null);
    Element info = document(request.get(url));
    for (int polls = 0; !SalesforceSession.text(info, "state").matches("Completed|Failed|Not Processed"); polls++) {
      pause(polls < 10 ? 100 : 1000);
      info = document(request.get(url));
    }
    if (!"Completed".equals(SalesforceSession.text(info, "state"))) {
      if (StringUtil.toBoolean(ctx.getInput("SkipErrors"), false)) {
        return;
      }
      throw new ApiException("QueryBatch", "The batch failed: " + SalesforceSession.text(info, "stateMessage"));
    }
    Element list = document(request.get(url + "/result"));
    for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("result".equals(n.getLocalName())) {
        outputCsv(ctx, request.get(url + "/result/" + n.getTextContent()));
      }
    }
  }
}
