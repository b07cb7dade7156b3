package RalviVio;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Outputs the ids (ID) of the batches of the job JobId.
 */
class GetJobBatchIdsOperation extends BulkJobOperation {
  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    Element list = document(request(ctx).get(jobsUrl() + ctx.getInput("JobId") + "/batch"));
    for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("batchInfo".equals(n.getLocalName())) {
        ctx.output("ID", SalesforceSession.text((Element) n, "id"));
        ctx.emitRow();
      }
    }
  }
}
