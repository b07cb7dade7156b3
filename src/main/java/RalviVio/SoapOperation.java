package RalviVio;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An operation that sends one call of the SOAP API with the session of its inputs (sessionid,
 * serverurl), retried once on a fault the inputs list as retryable (retryablefaultcodes), and
 * outputs the elements of the answer as rows.
 */
public abstract class SoapOperation implements Operation {
  @Override
  public String getDescription() {
    return "<rsb:info title='" + getClass().getSimpleName() + "'/>";
  }

  /** Sends the call; params are its urn: elements. Gives the first result. */
  protected Element call(ExecutionContext context, String operation, String params) throws FunctionException {
    return SalesforceSession.child(answer(context, operation, params), "result");
  }

  /** Sends the call and gives the whole answer. */
  protected Element answer(ExecutionContext context, String operation, String params) throws FunctionException {
    SalesforceSession session = new SalesforceSession(context.getInput("serverurl"), context.getInput("sessionid"));
    for (int attempt = 0;; attempt++) {
      try {
        return session.answer(operation, params);
      } catch (ApiException e) {
        String retryable = "," + context.getInput("retryablefaultcodes") + ",";
        if (attempt > 0 || !retryable.contains(",sf:" + e.getState() + ",")) {
          throw new FunctionException(e.getState(), e.getState() + ": " + e.getMessage());
        }
      } catch (Exception e) {
        throw new FunctionException("soap", ExceptionUtils.getMessage(e));
      }
    }
  }

  /** An element of the parameters with the text escaped. */
  protected static String element(String name, String value) {
    return value == null ? "" : "<urn:" + name + ">" + StringUtil.escapeXml(value) + "</urn:" + name + ">";
  }

  /**
   * Outputs the children of an element as one row: text elements by their name, the children of
   * a nested element as name_child (several of the same name joined by commas).
   */
  protected static void outputRow(ExecutionContext context, Element element) throws FunctionException {
    output(context, element, "");
    context.emitRow();
  }

  private static void output(ExecutionContext context, Element element, String prefix) {
    java.util.Map<String, String> values = new java.util.LinkedHashMap<String, String>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) {
        continue;
      }
      Element e = (Element) n;
      if (SalesforceSession.child(e, null) != null) {
        output(context, e, prefix + e.getLocalName() + "_");
      } else {
        String name = prefix + e.getLocalName();
        String text = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")) ? ""
            : e.getTextContent();
        values.merge(name, text, (a, b) -> a + "," + b);
      }
    }
    values.forEach(context::output);
  }
}
