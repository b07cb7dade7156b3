package RalviVio;

import org.w3c.dom.Element;

/**
 * Finds the XML signatures of the document: each Signature element's XML, with the namespaces in
 * scope where it stands.
 */
public class SignatureInfoParser extends SignatureStep {
  public void findSignatures(OutputRow signatures) {
    signatures.clear();
    if (config.getDocument() == null) {
      return;
    }
    for (Element e : XmlDom.elements(config.getDocument(), XmlDom.DSIG, "Signature")) {
      signatures.add(XmlDom.serializeInScope(e));
    }
    if (sink != null) {
      sink.reportMessage(signatures.count() + " signature(s) found.");
    }
  }
}
