/*
 * Asks the service to describe the object named by the objectname input and emits one row. For
 * each entry of LISTS, that row holds the entry's element from every childRelationships child of
 * the result, joined by commas, followed by the object's name.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Describes an object (input objectname): its child relationships as comma lists in step
 * (relationshipnames, childtables, childtableRelatedFields, cascadeDeletes,
 * deprecatedAndHiddens).
 */
class DescribeObjectOperation extends SoapOperation {
  /**
   * Pairs of output name and the element read from each relationship. Every pair walks the same
   * children in the same order, so position i in each output describes the same relationship.
   */
  private static final String[][] LISTS = { { "relationshipnames", "relationshipName" },
      { "childtables", "childSObject" }, { "childtableRelatedFields", "field" },
      { "cascadeDeletes", "cascadeDelete" }, { "deprecatedAndHiddens", "deprecatedAndHidden" } };

  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    Element result = call(context, "describeSObject", element("sObjectType", context.getInput("objectname")));
    for (String[] list : LISTS) {
      List<String> values = new ArrayList<String>();
      for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
        if ("childRelationships".equals(n.getLocalName())) {
          String v = SalesforceSession.text((Element) n, list[1]);
          // A missing element adds an empty entry rather than being skipped, which keeps the lists
          // in step; for example, an unnamed second relationship gives "A,,C".
          values.add(v == null ? "" : v);
        }
      }
      context.output(list[0], String.join(",", values));
    }
    context.output("name", SalesforceSession.text(result, "name"));
    context.emitRow();
  }
}
