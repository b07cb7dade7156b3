package RalviVio;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finds the EncryptedData and EncryptedKey elements of the input text: each one's XML, with the
 * namespaces in scope where it stands.
 */
class EncryptedElementFinder extends EncryptionStep {
  void findElements(OutputRow data, OutputRow keys) {
    data.clear();
    keys.clear();
    Document d = XmlDom.parse(context.getInputText());
    for (Element e : XmlDom.elements(d, XmlDom.XENC, "EncryptedData")) {
      data.add(XmlDom.serializeInScope(e));
    }
    for (Element e : XmlDom.elements(d, XmlDom.XENC, "EncryptedKey")) {
      keys.add(XmlDom.serializeInScope(e));
    }
    if (reporter != null) {
      reporter.reportMessage(data.count() + " EncryptedData and " + keys.count() + " EncryptedKey element(s) found.");
    }
  }
}
