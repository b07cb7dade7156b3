/*
 * Parses one XML Encryption element into plain fields. load parses the text and walks the element
 * with child, which looks only at direct children, so each field is filled when its element is
 * found and keeps its default when it is not. A nested EncryptedKey inside KeyInfo is read the
 * same way into an item of its own. nameOf turns algorithm URIs back into the short names used in
 * CIPHERS and DIGESTS.
 */
package RalviVio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * An EncryptedData or EncryptedKey element (XML Encryption 1.0/1.1): its id and type, encryption
 * method (with the OAEP digest, mask function and parameters of a key), the key it names or
 * carries (KeyName, certificate, RetrievalMethod, an EncryptedKey inside), the data it refers to,
 * and its cipher value.
 */
class EncryptedItem {
  static final String XENC11 = "http://www.w3.org/2009/xmlenc11#";
  static final Map<String, String> CIPHERS = Map.of("3DES", XmlDom.XENC + "tripledes-cbc", "AES128", XmlDom.XENC + "aes128-cbc",
      "AES192", XmlDom.XENC + "aes192-cbc", "AES256", XmlDom.XENC + "aes256-cbc");
  static final String RSA_15 = XmlDom.XENC + "rsa-1_5";
  static final String RSA_OAEP_MGF1P = XmlDom.XENC + "rsa-oaep-mgf1p";
  static final String RSA_OAEP = XENC11 + "rsa-oaep";
  static final Map<String, String> DIGESTS = Map.of("SHA1", XmlDom.DSIG + "sha1", "SHA256", XmlDom.XENC + "sha256",
      "SHA384", "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA512", XmlDom.XENC + "sha512");

  String id = "";
  String type = "";
  String algorithm = "";
  String digest = "SHA1";
  String mgf1 = "SHA1";
  byte[] oaepParams = new byte[0];
  String keyName = "";
  byte[] certificate;
  String retrievalUri = "";
  EncryptedItem key;
  final List<String> dataReferences = new ArrayList<String>();
  byte[] cipherValue = new byte[0];

  EncryptedItem() {
  }

  /** The name of a URI of a table ("SHA256" for the digest URI), or the URI itself. */
  static String nameOf(Map<String, String> table, String uri) {
    for (Map.Entry<String, String> e : table.entrySet()) {
      if (e.getValue().equals(uri)) {
        return e.getKey();
      }
    }
    return uri;
  }

  /**
   * Gives the first direct child element with this namespace and local name, or null when none
   * matches; deeper descendants are not searched.
   */
  private static Element child(Element parent, String namespace, String name) {
    for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getLocalName()) && namespace.equals(n.getNamespaceURI())) {
        return (Element) n;
      }
    }
    return null;
  }

  /** Reads the element's XML (an EncryptedKey when isKey is set). */
  void load(String xml, boolean isKey) {
    // The text is parsed and its document element read; the isKey flag is not used in the reading.
    load(XmlDom.parse(xml).getDocumentElement());
  }

  private void load(Element e) {
    id = e.getAttribute("Id");
    type = e.getAttribute("Type");
    Element method = child(e, XmlDom.XENC, "EncryptionMethod");
    if (method != null) {
      algorithm = method.getAttribute("Algorithm");
      Element d = child(method, XmlDom.DSIG, "DigestMethod");
      // With no DigestMethod the digest keeps its earlier value, "SHA1" on a new item.
      digest = d == null ? digest : nameOf(DIGESTS, d.getAttribute("Algorithm"));
      Element m = child(method, XENC11, "MGF");
      // The MGF URI is cut up to "#mgf1" and upper-cased, so one ending in "#mgf1sha256" gives
      // "SHA256"; with no MGF element the mask function follows the digest just read.
      mgf1 = m == null ? digest : m.getAttribute("Algorithm").replaceFirst(".*#mgf1", "").toUpperCase();
      Element p = child(method, XmlDom.XENC, "OAEPparams");
      oaepParams = p == null ? oaepParams : ByteUtil.decode(p.getTextContent());
    }
    Element info = child(e, XmlDom.DSIG, "KeyInfo");
    if (info != null) {
      Element name = child(info, XmlDom.DSIG, "KeyName");
      keyName = name == null ? "" : name.getTextContent().trim();
      // Found with XmlDom.first rather than child, because in XML Signature the certificate sits
      // inside X509Data, not directly under KeyInfo.
      Element cert = XmlDom.first(info, XmlDom.DSIG, "X509Certificate");
      certificate = cert == null ? null : ByteUtil.decode(cert.getTextContent());
      Element retrieval = child(info, XmlDom.DSIG, "RetrievalMethod");
      retrievalUri = retrieval == null ? "" : retrieval.getAttribute("URI");
      // An EncryptedKey inside KeyInfo is loaded recursively into a fresh item held in key.
      Element inner = child(info, XmlDom.XENC, "EncryptedKey");
      if (inner != null) {
        key = new EncryptedItem();
        key.load(inner);
      }
    }
    Element list = child(e, XmlDom.XENC, "ReferenceList");
    // Each DataReference URI is appended to dataReferences, which load does not clear, and with no
    // ReferenceList none are added.
    for (Element r : list == null ? List.<Element>of() : XmlDom.elements(list, XmlDom.XENC, "DataReference")) {
      dataReferences.add(r.getAttribute("URI"));
    }
    Element carried = child(e, XmlDom.XENC, "CarriedKeyName");
    // A CarriedKeyName takes the place of any KeyName read from KeyInfo.
    keyName = carried == null ? keyName : carried.getTextContent().trim();
    Element data = child(e, XmlDom.XENC, "CipherData");
    Element value = data == null ? null : child(data, XmlDom.XENC, "CipherValue");
    // With no CipherData or CipherValue the cipher value is set to an empty array rather than
    // kept.
    cipherValue = value == null ? new byte[0] : ByteUtil.decode(value.getTextContent());
  }
}
