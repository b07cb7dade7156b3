package RalviVio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends a query (input query) and outputs its records: fields by name, the fields of a parent as
 * Parent.Field, and for a record with child records one row per child, its fields as
 * ChildType.Field (a parent without children is left out of an inner join, IsP2cInnerJoin). Each
 * row carries done and, while more records remain, rows@next (the query locator); the listener of
 * the run is told of the page once, with those two.
 */
class QueryOperation extends SoapOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    outputRecords(context, call(context, "query", element("queryString", context.getInput("query"))));
  }

  static void outputRecords(ExecutionContext context, Element result) throws FunctionException {
    boolean done = "true".equals(SalesforceSession.text(result, "done"));
    String locator = SalesforceSession.text(result, "queryLocator");
    boolean innerChildJoin = StringUtil.toBoolean(context.getInput("IsP2cInnerJoin"), false);
    for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!"records".equals(n.getLocalName())) {
        continue;
      }
      Map<String, String> fields = new LinkedHashMap<String, String>();
      List<Map<String, String>> children = new ArrayList<Map<String, String>>();
      boolean hasChildQuery = read((Element) n, "", fields, children);
      if (hasChildQuery && children.isEmpty() && innerChildJoin) {
        continue;
      }
      for (Map<String, String> child : children.isEmpty() ? List.of(new LinkedHashMap<String, String>()) : children) {
        fields.forEach(context::output);
        child.forEach(context::output);
        context.output("done", String.valueOf(done));
        context.output("rows@next", done ? null : locator);
        context.emitRecord();
      }
    }
    ResultRow page = context.newResultRow();
    page.set("done", String.valueOf(done));
    page.set("rows@next", done ? null : locator);
    context.endPage(page);
  }

  /** Reads a record's fields; gives whether it has a child query (whose records go to children). */
  private static boolean read(Element record, String prefix, Map<String, String> fields,
      List<Map<String, String>> children) {
    boolean childQuery = false;
    for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) {
        continue;
      }
      Element e = (Element) n;
      String type = e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
      if (type.endsWith("QueryResult")) {
        childQuery = true;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
          if ("records".equals(c.getLocalName())) {
            Map<String, String> child = new LinkedHashMap<String, String>();
            String childType = SalesforceSession.text((Element) c, "type");
            read((Element) c, childType + ".", child, null);
            children.add(child);
          }
        }
      } else if (type.endsWith("sObject")) {
        read(e, prefix + e.getLocalName() + ".", fields, null);
      } else if (!"type".equals(e.getLocalName())) {
        boolean nil = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
        fields.put(prefix + e.getLocalName(), nil ? null : e.getTextContent());
      }
    }
    return childQuery;
  }
}
