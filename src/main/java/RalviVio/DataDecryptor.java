/*
 * Replaces each EncryptedData element of the encryptor's input text with its decrypted content,
 * then stores the serialized document as the new input text. dataItems must pair one to one, in
 * document order, with the EncryptedData elements, since item i is decrypted into element i. Each
 * item's transport key is decrypted with the certificate's private key, and the recovered secret
 * then decrypts the item's cipher value.
 */
package RalviVio;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Decrypts each EncryptedData of the text: its key (the EncryptedKey the EncryptedKeyXPath
 * selects; else of those inside it, that refer to it, that it refers to, or the only one, the
 * first, or the first that KeyName names) with the RSA private key of the decryption key, then its
 * cipher value, which takes its place (an element, or content), read in the namespaces in force
 * there. The result becomes the component's text.
 */
class DataDecryptor extends EncryptionStep {
  /**
   * Candidates keep a fixed order: keys nested in the target, then listed keys tied to the data by
   * Id or retrieval URI, and, only if none was found, the sole listed key. The first candidate
   * matching KeyName is returned, or the first of all when no name is given. Null means none fits.
   */
  private static EncryptedItem keyOf(EncryptedItem data, Element target, Vector keys, String keyName) {
    List<EncryptedItem> candidates = new ArrayList<EncryptedItem>();
    for (Element inner : XmlDom.elements(target, XmlDom.XENC, "EncryptedKey")) {
      candidates.add(load(inner));
    }
    for (Object o : keys) {
      EncryptedItem k = (EncryptedItem) o;
      // An empty Id or retrieval URI never matches, so a bare "#" is not compared.
      if (!data.id.isEmpty() && k.dataReferences.contains("#" + data.id)
          || !data.retrievalUri.isEmpty() && data.retrievalUri.equals("#" + k.id)) {
        candidates.add(k);
      }
    }
    if (candidates.isEmpty() && keys.size() == 1) {
      candidates.add((EncryptedItem) keys.get(0));
    }
    for (EncryptedItem k : candidates) {
      if (StringUtil.isEmpty(keyName) || keyName.equals(k.keyName)) {
        return k;
      }
    }
    return null;
  }

  private static EncryptedItem load(Element key) {
    EncryptedItem item = new EncryptedItem();
    item.load(XmlDom.serializeInScope(key), true);
    return item;
  }

  /** The text as the content of the element, read with the namespaces declared on it and its ancestors. */
  private static Element parseIn(Node parent, String text) {
    StringBuilder wrapper = new StringBuilder("<w");
    Set<String> declared = new HashSet<String>();
    // Walks from parent up to the document element. The Set keeps the nearest declaration of each
    // prefix, so outer ones of the same name cannot override it.
    for (Node n = parent; n instanceof Element; n = n.getParentNode()) {
      NamedNodeMap attributes = n.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        Attr a = (Attr) attributes.item(i);
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && declared.add(a.getName())) {
          wrapper.append(' ').append(a.getName()).append("=\"").append(StringUtil.escapeXml(a.getValue())).append('"');
        }
      }
    }
    // The wrapper w lets text holding several top-level nodes, or only character data, parse as
    // one document.
    return XmlDom.parse(wrapper + ">" + text + "</w>").getDocumentElement();
  }

  void decrypt(XmlEncryptor encryptor, Vector dataItems, Vector keyItems, BinaryBuffer cipherBuffer, Certificate key) {
    // Fails before any parsing when there is no certificate or it has no private key.
    if (key == null || !key.hasPrivateKey()) {
      throw new ApiException(611, "A decryption key was not specified.");
    }
    Document d = XmlDom.parse(encryptor.getInputText());
    List<Element> elements = XmlDom.elements(d, XmlDom.XENC, "EncryptedData");
    EncryptedItem chosen = null;
    // With an XPath set, its one selected key serves every EncryptedData. If it selects nothing or
    // a non-element, chosen stays null and the first item fails below.
    if (!StringUtil.isEmpty(encryptor.getKeyXPath())) {
      try {
        Object selected = XPathFactory.newInstance().newXPath().evaluate(encryptor.getKeyXPath(), d, XPathConstants.NODE);
        chosen = selected instanceof Element ? load((Element) selected) : null;
      } catch (XPathExpressionException e) {
        throw new ApiException(611, ErrorFactory.formatMessage("The EncryptedKeyXPath cannot be read: {0}", ExceptionUtils.getMessage(e)));
      }
    }
    for (int i = 0; i < dataItems.size(); i++) {
      EncryptedItem data = (EncryptedItem) dataItems.get(i);
      EncryptedItem transport = StringUtil.isEmpty(encryptor.getKeyXPath()) ? keyOf(data, elements.get(i), keyItems,
          encryptor.getKeyName()) : chosen;
      if (transport == null) {
        throw new ApiException(611, "The EncryptedKey of the EncryptedData was not found.");
      }
      byte[] plain;
      try {
        byte[] secret = KeyEncryptor.keyCipher(transport, Cipher.DECRYPT_MODE, key.getPrivateKey()).doFinal(transport.cipherValue);
        String name = EncryptedItem.nameOf(EncryptedItem.CIPHERS, data.algorithm);
        Cipher cipher = Cipher.getInstance(KeyEncryptor.transformation(name));
        // The IV leads the cipher value: 16 bytes for AES, else 8 for triple DES. A 48-byte AES
        // value thus gives a 16-byte IV and 32 bytes of ciphertext.
        int ivLength = name.startsWith("AES") ? 16 : 8;
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, name.startsWith("AES") ? "AES" : "DESede"),
            new IvParameterSpec(Arrays.copyOf(data.cipherValue, ivLength)));
        plain = cipher.doFinal(data.cipherValue, ivLength, data.cipherValue.length - ivLength);
      } catch (Exception e) {
        throw new ApiException(ErrorFactory.formatMessage("Unable to decrypt: {0}", ExceptionUtils.getMessage(e)));
      }
      cipherBuffer.setBytes(data.cipherValue);
      Element target = elements.get(i);
      String text = new String(plain, StandardCharsets.UTF_8);
      // an element, or content, in place of the EncryptedData
      Node parent = target.getParentNode();
      // next is taken before removal so the new nodes land where the EncryptedData stood; a null
      // next appends them last.
      Node next = target.getNextSibling();
      parent.removeChild(target);
      for (Node n = parseIn(parent, text).getFirstChild(); n != null; n = n.getNextSibling()) {
        // importNode is needed because nodes of the wrapper's document cannot be inserted into d
        // directly.
        parent.insertBefore(d.importNode(n, true), next);
      }
      if (reporter != null) {
        // Progress is the share of items done: 2 of 4 gives 50.
        reporter.reportStepProgress(100 * (i + 1) / dataItems.size(), 0);
      }
    }
    encryptor.setInputText(XmlDom.serialize(d));
  }
}
