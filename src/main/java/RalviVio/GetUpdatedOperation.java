package RalviVio;

import org.w3c.dom.Node;

/**
 * Outputs the ids of the records of an object (ObjectType) changed between StartDate and
 * EndDate.
 */
class GetUpdatedOperation extends SoapOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    org.w3c.dom.Element result = call(context, "getUpdated", element("sObjectType", context.getInput("ObjectType"))
        + element("startDate", context.getInput("StartDate")) + element("endDate", context.getInput("EndDate")));
    for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("ids".equals(n.getLocalName())) {
        context.output("Id", n.getTextContent());
        context.emitRow();
      }
    }
  }
}
