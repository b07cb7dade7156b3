package RalviVio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Decrypts each EncryptedData of the text: its key (the EncryptedKey inside it, or the one that
 * refers to it, that it refers to, or the only one) with the RSA private key of the decryption
 * key, then its cipher value, which takes its place (an element, or content). The result becomes
 * the component's text.
 */
class DataDecryptor extends EncryptionStep {
  private static EncryptedItem keyOf(EncryptedItem data, Vector keys) {
    if (data.key != null) {
      return data.key;
    }
    for (Object o : keys) {
      EncryptedItem k = (EncryptedItem) o;
      if (!data.id.isEmpty() && k.dataReferences.contains("#" + data.id)
          || !data.retrievalUri.isEmpty() && data.retrievalUri.equals("#" + k.id)) {
        return k;
      }
    }
    return keys.size() == 1 ? (EncryptedItem) keys.get(0) : null;
  }

  void decrypt(XmlEncryptor encryptor, Vector dataItems, Vector keyItems, BinaryBuffer cipherBuffer, Certificate2 key) {
    if (key == null || !key.hasPrivateKey()) {
      throw new ApiException(611, "A decryption key was not specified.");
    }
    Document d = XmlDom.parse(encryptor.getInputText());
    List<Element> elements = XmlDom.elements(d, XmlDom.XENC, "EncryptedData");
    for (int i = 0; i < dataItems.size(); i++) {
      EncryptedItem data = (EncryptedItem) dataItems.get(i);
      EncryptedItem transport = keyOf(data, keyItems);
      if (transport == null) {
        throw new ApiException(611, "The EncryptedKey of the EncryptedData was not found.");
      }
      byte[] plain;
      try {
        byte[] secret = KeyEncryptor.keyCipher(transport, Cipher.DECRYPT_MODE, key.getPrivateKey()).doFinal(transport.cipherValue);
        String name = EncryptedItem.nameOf(EncryptedItem.CIPHERS, data.algorithm);
        Cipher cipher = Cipher.getInstance(KeyEncryptor.transformation(name));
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
      if (data.type.endsWith("#Element")) {
        target.getParentNode().replaceChild(d.importNode(XmlDom.parse(text).getDocumentElement(), true), target);
      } else {
        Element wrapper = XmlDom.parse("<w>" + text + "</w>").getDocumentElement();
        for (Node n = wrapper.getFirstChild(); n != null; n = n.getNextSibling()) {
          target.getParentNode().insertBefore(d.importNode(n, true), target);
        }
        target.getParentNode().removeChild(target);
      }
      if (reporter != null) {
        reporter.reportStepProgress(100 * (i + 1) / dataItems.size(), 0);
      }
    }
    encryptor.setInputText(XmlDom.serialize(d));
  }
}
