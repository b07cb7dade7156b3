package RalviVio;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Outputs the records of an object (ObjectType) deleted between StartDate and EndDate: Id and
 * DeletedDate.
 */
class GetDeletedOperation extends SoapOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    Element result = call(context, "getDeleted", element("sObjectType", context.getInput("ObjectType"))
        + element("startDate", context.getInput("StartDate")) + element("endDate", context.getInput("EndDate")));
    for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("deletedRecords".equals(n.getLocalName())) {
        outputRow(context, (Element) n);
      }
    }
  }
}
