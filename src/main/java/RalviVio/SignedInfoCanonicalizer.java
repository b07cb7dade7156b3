package RalviVio;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The canonical form of an element (SignedInfo) of a signature's XML, by the signature's
 * canonicalization algorithm.
 */
public class SignedInfoCanonicalizer extends SignatureStep {
  private String algorithm;
  private String elementName;
  private String prefixes;
  private String result = "";

  public void setup(String algorithm, String elementName, Document document, Map<String, String> namespaces, String prefixes) {
    this.algorithm = algorithm;
    this.elementName = elementName;
    this.prefixes = prefixes;
  }

  /** Canonicalizes the element of the XML (a signature, with the namespaces in scope). */
  public void parse(String xml, boolean standalone) {
    Element e = XmlDom.first(XmlDom.parse(xml), XmlDom.DSIG, elementName);
    if (e == null) {
      throw new ApiException(606, "Cannot find a valid signature in the XML document.");
    }
    result = new String(XmlDom.canonicalize(e, algorithm, prefixes), StandardCharsets.UTF_8);
  }

  public String getResult() {
    return result;
  }
}
