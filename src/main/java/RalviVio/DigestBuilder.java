/*
 * Wraps the encrypted form of a document in XML Encryption markup, using the first data reference
 * of an encryptor. build parses the text given to setData, so setData must come first. It creates
 * an EncryptedData element holding the method, a KeyInfo with the EncryptedKey (its method,
 * optional OAEP details, key name or certificate, and key cipher value) and the data's cipher
 * value. That element replaces the document element, and the serialized result is handed back to
 * the encryptor as its input text.
 */
package RalviVio;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The last stage of encryption: puts the EncryptedData of the encrypted data (with its
 * EncryptedKey, the OAEP digest and mask function written, and the key's name or certificate) in
 * place of the document element, and makes the result the component's text.
 */
class DigestBuilder extends EncryptionStep {
  /**
   * Text parsed by build; it stays empty until setData is called.
   */
  private String data = "";

  void setData(String document) {
    data = document;
  }

  private static Element add(Document d, Element parent, String namespace, String name) {
    Element e = d.createElementNS(namespace, name);
    parent.appendChild(e);
    return e;
  }

  private static void cipherData(Document d, Element parent, byte[] value) {
    add(d, add(d, parent, XmlDom.XENC, "xenc:CipherData"), XmlDom.XENC, "xenc:CipherValue")
        .setTextContent(ByteUtil.toText(ByteUtil.encode(value, false)));
  }

  void build(XmlEncryptor encryptor, OutputRow mgf1, OutputRow oaep) {
    // Only the first data reference is read; any further ones the encryptor holds are not used
    // here.
    EncryptedItem item = (EncryptedItem) encryptor.getDataRefs().get(0);
    Document d = XmlDom.parse(data);
    Element encrypted = d.createElementNS(XmlDom.XENC, "xenc:EncryptedData");
    // The xenc and ds prefixes are declared on EncryptedData itself, because it becomes the root
    // and its children use both prefixes.
    encrypted.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xenc", XmlDom.XENC);
    encrypted.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", XmlDom.DSIG);
    encrypted.setAttribute("Type", item.type);
    add(d, encrypted, XmlDom.XENC, "xenc:EncryptionMethod").setAttribute("Algorithm", item.algorithm);
    Element info = add(d, encrypted, XmlDom.DSIG, "ds:KeyInfo");
    Element key = add(d, info, XmlDom.XENC, "xenc:EncryptedKey");
    Element method = add(d, key, XmlDom.XENC, "xenc:EncryptionMethod");
    method.setAttribute("Algorithm", item.key.algorithm);
    // OAEP details are written only when an OAEP digest row is given. Its first value is mapped to
    // an algorithm URI through DIGESTS, or written unchanged when DIGESTS has no entry for it.
    if (oaep.count() > 0) {
      add(d, method, XmlDom.DSIG, "ds:DigestMethod").setAttribute("Algorithm", EncryptedItem.DIGESTS.getOrDefault(oaep.get(0), oaep.get(0)));
      if (EncryptedItem.RSA_OAEP.equals(item.key.algorithm)) {
        // The URI is built from the first MGF1 row in lower case; for example, a row of SHA256
        // gives XENC11 followed by mgf1sha256.
        add(d, method, EncryptedItem.XENC11, "xenc11:MGF").setAttribute("Algorithm",
            EncryptedItem.XENC11 + "mgf1" + mgf1.get(0).toLowerCase());
      }
      if (item.key.oaepParams.length > 0) {
        add(d, method, XmlDom.XENC, "xenc:OAEPparams").setTextContent(ByteUtil.toText(ByteUtil.encode(item.key.oaepParams, false)));
      }
    }
    Element keyInfo = add(d, key, XmlDom.DSIG, "ds:KeyInfo");
    // A non-empty key name identifies the recipient key; otherwise the encoded certificate is
    // embedded in X509Data.
    if (!item.keyName.isEmpty()) {
      add(d, keyInfo, XmlDom.DSIG, "ds:KeyName").setTextContent(item.keyName);
    } else {
      add(d, add(d, keyInfo, XmlDom.DSIG, "ds:X509Data"), XmlDom.DSIG, "ds:X509Certificate")
          .setTextContent(ByteUtil.toText(ByteUtil.encode(item.certificate, false)));
    }
    // The key's cipher value goes under EncryptedKey and the data's under EncryptedData, each in
    // its own CipherData.
    cipherData(d, key, item.key.cipherValue);
    cipherData(d, encrypted, item.cipherValue);
    // The whole original document element is dropped, so the output holds only the encrypted form.
    d.replaceChild(encrypted, d.getDocumentElement());
    encryptor.setInputText(XmlDom.serialize(d));
  }
}
