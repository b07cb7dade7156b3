package RalviVio;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

/**
 * The base of the XML signature component: the document it works on (from an input stream, the
 * input XML given, or setInputXml), the output it stores, options by name (config), the tables of
 * canonicalization and signature algorithms, and progress: a run reports percentages within the
 * range its current step sets.
 */
public abstract class BaseSignature implements ProgressSink {
  static final String[] CANONICALIZATIONS = { "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
      "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", "http://www.w3.org/2001/10/xml-exc-c14n#",
      "http://www.w3.org/2001/10/xml-exc-c14n#WithComments" };
  static final String[][] SIGNATURE_ALGORITHMS = { { "RSA-SHA1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1" },
      { "RSA-SHA256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256" },
      { "DSA-SHA1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1" }, { "HMAC-SHA1", "http://www.w3.org/2000/09/xmldsig#hmac-sha1" } };

  protected final Object owner;
  protected final Object ctx;
  protected InputStream input;
  protected boolean hasInputData;
  protected TextBuffer canonicalizationHolder = new TextBuffer();
  private String inputData = "";
  private Document document;
  private String output = "";
  private int mode;
  private int rangeStart;
  private int rangeEnd = 100;
  private String status = "";
  private boolean signing;

  protected BaseSignature(Object owner, Object ctx) {
    this.owner = owner;
    this.ctx = ctx;
  }

  /** Asks for ("name") or sets ("name=value") an option; a set gives "". */
  public String config(String option) {
    return property(new AttributeRequest(option));
  }

  protected String property(AttributeRequest request) throws ApiException {
    throw new ApiException(ErrorFactory.formatMessage("Unknown configuration setting: {0}", request.getName()));
  }

  public void reset() throws ApiException {
    input = null;
    hasInputData = false;
    inputData = "";
    document = null;
    output = "";
    canonicalizationHolder.clear();
  }

  public void setInputStream(InputStream stream) {
    input = stream;
  }

  /** The XML to read at the next operation. */
  public void setInputData(String xml) {
    inputData = xml;
    hasInputData = true;
  }

  /** Reads the input (the stream, else the XML given) into the buffer. */
  protected void readInput(TextBuffer buffer) {
    try {
      buffer.set(input != null ? new String(input.readAllBytes(), StandardCharsets.UTF_8) : inputData);
    } catch (java.io.IOException e) {
      throw new ApiException(ErrorFactory.formatMessage("Error reading data: {0}", ExceptionUtils.getMessage(e)));
    }
    input = null;
    hasInputData = false;
  }

  /** The document to work on; "" for none. */
  public void setInputXml(String xml) {
    document = xml == null || xml.isEmpty() ? null : XmlDom.parse(xml);
  }

  public Document getDocument() {
    return document;
  }

  /** The namespaces the document element declares, by prefix ("" for the default one). */
  public Map<String, String> getNamespaces() {
    Map<String, String> namespaces = new HashMap<String, String>();
    NamedNodeMap attributes = document == null ? null : document.getDocumentElement().getAttributes();
    for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
      Attr a = (Attr) attributes.item(i);
      if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
        namespaces.put(a.getLocalName().equals("xmlns") ? "" : a.getLocalName(), a.getValue());
      }
    }
    return namespaces;
  }

  /** What the helpers of an operation work with: this component. */
  public BaseSignature getConfig() {
    return this;
  }

  /** The document as it stands, as text. */
  public String getOutput() {
    return document == null ? "" : XmlDom.serialize(document);
  }

  protected void storeOutput(String xml) {
    output = xml;
  }

  /** The output of the last operation. */
  public String getOutputXml() {
    return output;
  }

  protected void releaseBuffers() {
    output = "";
  }

  protected void setMode(int value) {
    mode = value;
  }

  protected void log(String message) {
    reportMessage(message);
  }

  protected void logDetail(String message) {
    reportMessage(message);
  }

  protected String formatNumber(String pattern, int value) {
    return ErrorFactory.formatMessage(pattern, String.valueOf(value));
  }

  protected String formatText(String pattern, String value) {
    return ErrorFactory.formatMessage(pattern, value);
  }

  /** Reports percent of the part of the run from..to. */
  protected void updateProgress(int from, int to, int percent, int reserved) {
    reportProgress(from + (to - from) * percent / 100, status);
  }

  /** Reports percent of the range of the current step. */
  protected void stepProgress(int percent, int reserved) {
    reportProgress(rangeStart + (rangeEnd - rangeStart) * percent / 100, status);
  }

  protected void setRangeStart(int value) {
    rangeStart = value;
  }

  protected void setRangeEnd(int value) {
    rangeEnd = value;
  }

  protected int getRangeStart() {
    return rangeStart;
  }

  protected int getRangeEnd() {
    return rangeEnd;
  }

  protected void setProgressFrom(int value) {
    rangeStart = value;
  }

  protected void setProgressTo(int value) {
    rangeEnd = value;
  }

  protected void setStatus(String value) {
    status = value;
  }

  protected void setSigning(boolean value) {
    signing = value;
  }

  @Override
  public void reportProgress(int state, String title) {
  }

  @Override
  public void reportMessage(String message) {
  }

  @Override
  public void reportState(long connId, int eventId, int eventSubClass, boolean[] stop) {
  }

  /** The id (0 C14N, 1 with comments, 2 exclusive, 3 exclusive with comments) of a canonicalization URI; -1 for others. */
  protected int canonicalizationIdOf(String uri) {
    return java.util.Arrays.asList(CANONICALIZATIONS).indexOf(uri);
  }

  protected void toCanonicalizationName(int id, TextBuffer holder) {
    if (id < 0 || id >= CANONICALIZATIONS.length) {
      throw new ApiException(602, ErrorFactory.formatMessage("Canonicalization {0} is not supported.", String.valueOf(id)));
    }
    holder.set(CANONICALIZATIONS[id]);
  }

  /** The URI of a signature algorithm name (RSA-SHA256), or the text given. */
  static String algorithmUri(String algorithm) {
    for (String[] a : SIGNATURE_ALGORITHMS) {
      if (a[0].equalsIgnoreCase(algorithm)) {
        return a[1];
      }
    }
    return algorithm;
  }

  /** Whether the algorithm (a name or URI) is the one named. */
  protected boolean algorithmMatches(String algorithm, String name) {
    return name.equalsIgnoreCase(algorithm) || algorithmUri(name).equals(algorithm);
  }

  /** Whether the certificate holds a certificate or a public key. */
  protected boolean hasCertificate(Certificate certificate) {
    return certificate != null && certificate.getPublicKey() != null;
  }
}
