package RalviVio;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An operation on the jobs and batches of the Bulk API, with the session of its inputs; it
 * outputs the information the API answers (jobInfo, batchInfo) as rows.
 */
abstract class BulkJobOperation extends QueryOperationBase {
  protected static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";

  @Override
  public String getDescription() {
    return "<rsb:info title='" + getClass().getSimpleName() + "'/>";
  }

  protected HttpRequest request(ExecutionContext ctx) throws FunctionException {
    configure(ctx);
    HttpRequest request = new HttpRequest(ctx.getSettings());
    request.setHeader("X-SFDC-Session", sessionId);
    return request;
  }

  /** The URL of the job of the input id (or JobId), and what follows it. */
  protected String jobUrl(ExecutionContext ctx, String rest) {
    String job = ctx.getInput("id");
    return jobsUrl() + (StringUtil.isEmpty(job) ? ctx.getInput("JobId") : job) + rest;
  }

  /** Sends a jobInfo body to the URL. */
  protected Element postJob(HttpRequest request, String url, String body) throws FunctionException {
    request.setContentType("application/xml; charset=UTF-8");
    request.setPostData("<jobInfo xmlns=\"" + NS + "\">" + body + "</jobInfo>");
    return document(request.post(url));
  }

  protected static Element document(String xml) throws FunctionException {
    try {
      javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
    } catch (Exception e) {
      throw new ApiException("xml", ExceptionUtils.getMessage(e));
    }
  }

  protected static String tag(String name, String value) {
    return StringUtil.isEmpty(value) ? "" : "<" + name + ">" + StringUtil.escapeXml(value) + "</" + name + ">";
  }

  /** Outputs each element of the name in the answer (the answer itself when it is one) as a row. */
  protected static void outputElements(ExecutionContext ctx, Element answer, String name) throws FunctionException {
    if (name.equals(answer.getLocalName())) {
      SoapOperation.outputRow(ctx, answer);
      return;
    }
    for (Node n = answer.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (name.equals(n.getLocalName())) {
        SoapOperation.outputRow(ctx, (Element) n);
      }
    }
  }

  /** The records of a CSV text: its first line names the fields. */
  protected static List<List<String>> csv(String text) {
    List<List<String>> records = new ArrayList<List<String>>();
    List<String>[] current = new List[] { new ArrayList<String>() };
    CsvStreamParser parser = new CsvStreamParser(new ReportSink() {
      public void report(String field) {
        current[0].add(field);
      }

      public void clearReport() {
        records.add(current[0]);
        current[0] = new ArrayList<String>();
      }
    });
    parser.parse(text.toCharArray(), 0, text.length());
    parser.finish();
    return records;
  }

  /** Outputs the records of a CSV text as rows. */
  protected static void outputCsv(ExecutionContext ctx, String text) throws FunctionException {
    List<List<String>> records = csv(text);
    for (int r = 1; r < records.size(); r++) {
      for (int i = 0; i < records.get(0).size() && i < records.get(r).size(); i++) {
        ctx.output(records.get(0).get(i), records.get(r).get(i));
      }
      ctx.emitRow();
    }
  }
}
