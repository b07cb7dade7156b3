package RalviVio;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the records of a batch: the inputs hold each record's fields by position (new:field,
 * null:field for a field to empty, id), and the object (connectionobject). Each result is output
 * as a row (id, success, created, errors_statuscode, errors_message); with throwsoaperrors the
 * first failed record is thrown instead.
 */
abstract class RowOperation extends SoapOperation {
  /** The sObjects of the batch, with their ids when withId is set. */
  protected String records(ExecutionContext context, boolean withId) {
    ResultRow in = context.getInputRow();
    int count = in.getCount("id");
    for (String name : in.getNames()) {
      count = name.toLowerCase().startsWith("new:") ? Math.max(count, in.getCount(name)) : count;
    }
    StringBuilder records = new StringBuilder();
    for (int i = 0; i < count; i++) {
      records.append("<urn:sObjects><urn:type>").append(StringUtil.escapeXml(context.getInput("connectionobject")))
          .append("</urn:type>");
      if (withId && in.getField("id", i) != null) {
        records.append("<urn:Id>").append(StringUtil.escapeXml(in.getField("id", i))).append("</urn:Id>");
      }
      for (String name : in.getNames()) {
        String value = in.getField(name, i);
        if (value == null) {
          continue;
        }
        String field = name.substring(name.indexOf(':') + 1);
        if (name.toLowerCase().startsWith("null:") && StringUtil.toBoolean(value, false)) {
          records.append("<urn:fieldsToNull>").append(StringUtil.escapeTag(field)).append("</urn:fieldsToNull>");
        } else if (name.toLowerCase().startsWith("new:") && !value.isEmpty() && !field.equalsIgnoreCase("id")) {
          // a relationship field holds the XML of the parent's external id
          records.append('<').append(StringUtil.escapeTag(field)).append('>')
              .append(field.toLowerCase().endsWith("__r") ? value : StringUtil.escapeXml(value))
              .append("</").append(StringUtil.escapeTag(field)).append('>');
        }
      }
      records.append("</urn:sObjects>");
    }
    return records.toString();
  }

  /** Outputs the results of the answer, or throws the first failure when asked to. */
  protected void outputResults(ExecutionContext context, Element answer) throws FunctionException {
    boolean throwErrors = StringUtil.toBoolean(context.getInput("throwsoaperrors"), false);
    for (Node n = answer.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("result".equals(n.getLocalName())) {
        Element result = (Element) n;
        if (throwErrors && !"true".equals(SalesforceSession.text(result, "success"))) {
          Element error = SalesforceSession.child(result, "errors");
          throw new FunctionException(SalesforceSession.text(error, "statusCode"),
              SalesforceSession.text(error, "statusCode") + ": " + SalesforceSession.text(error, "message"));
        }
        outputRow(context, result);
      }
    }
  }
}
