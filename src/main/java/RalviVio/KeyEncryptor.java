package RalviVio;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.w3c.dom.Document;

/**
 * Encrypts the document element of the data (XML Encryption, type Element) with a new key of the
 * component's algorithm (3DES, AES128, AES192, AES256; CBC with the IV before the cipher text),
 * and that key with the RSA public key of the certificate (PKCS#1 v1.5, or OAEP). The result goes
 * into the data references (one EncryptedItem) and its cipher value into the buffer.
 */
class KeyEncryptor extends EncryptionStep {
  private String data = "";
  private String mgf1Hash = "SHA1";
  private String oaepRsaHash = "SHA1";
  private String oaepParams = "";

  void setData(String document) {
    data = document;
  }

  void setMgf1Hash(String value) {
    mgf1Hash = value.replace("-", "").toUpperCase();
  }

  void setOaepRsaHash(String value) {
    oaepRsaHash = value.replace("-", "").toUpperCase();
  }

  void setOaepParams(String value) {
    oaepParams = value;
  }

  static String jdkHash(String name) {
    return name.replaceFirst("^SHA(\\d+)$", "SHA-$1");
  }

  /** The JCE transformation of the key transport of the item. */
  static Cipher keyCipher(EncryptedItem item, int mode, java.security.Key key) throws Exception {
    Cipher rsa;
    if (EncryptedItem.RSA_15.equals(item.algorithm)) {
      rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsa.init(mode, key);
    } else {
      rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
      rsa.init(mode, key, new OAEPParameterSpec(jdkHash(item.digest), "MGF1", new MGF1ParameterSpec(jdkHash(item.mgf1)),
          new PSource.PSpecified(item.oaepParams)));
    }
    return rsa;
  }

  static String transformation(String algorithm) {
    return (algorithm.startsWith("AES") ? "AES" : "DESede") + "/CBC/ISO10126Padding";
  }

  void encrypt(XmlEncryptor encryptor, Vector dataRefs, BinaryBuffer cipherBuffer, Certificate key, OutputRow mgf1,
      OutputRow oaep) {
    String name = encryptor.getAlgorithm().replace("-", "").toUpperCase();
    if (!EncryptedItem.CIPHERS.containsKey(name)) {
      throw new ApiException(602, ErrorFactory.formatMessage("Encryption algorithm '{0}' is not supported.", encryptor.getAlgorithm()));
    }
    if (key == null || key.getPublicKey() == null) {
      throw new ApiException(611, "An encryption key was not specified.");
    }
    Document document = XmlDom.parse(data);
    EncryptedItem item = new EncryptedItem();
    item.type = XmlDom.XENC + "Element";
    item.algorithm = EncryptedItem.CIPHERS.get(name);
    item.keyName = encryptor.getKeyName();
    item.certificate = key.getEncoded();
    EncryptedItem transport = new EncryptedItem();
    boolean oaepP = oaepRsaHash.equals("SHA1") && mgf1Hash.equals("SHA1");
    transport.algorithm = !encryptor.isUseOaep() ? EncryptedItem.RSA_15 : oaepP ? EncryptedItem.RSA_OAEP_MGF1P : EncryptedItem.RSA_OAEP;
    transport.digest = oaepRsaHash;
    transport.mgf1 = mgf1Hash;
    transport.oaepParams = oaepParams.getBytes(StandardCharsets.UTF_8);
    item.key = transport;
    try {
      KeyGenerator generator = KeyGenerator.getInstance(name.startsWith("AES") ? "AES" : "DESede");
      generator.init(name.startsWith("AES") ? Integer.parseInt(name.substring(3)) : 168);
      SecretKey secret = generator.generateKey();
      Cipher cipher = Cipher.getInstance(transformation(name));
      byte[] iv = new byte[name.startsWith("AES") ? 16 : 8];
      new SecureRandom().nextBytes(iv);
      cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
      byte[] plain = XmlDom.serializeInScope(document.getDocumentElement()).getBytes(StandardCharsets.UTF_8);
      byte[] encrypted = cipher.doFinal(plain);
      item.cipherValue = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, item.cipherValue, 0, iv.length);
      System.arraycopy(encrypted, 0, item.cipherValue, iv.length, encrypted.length);
      transport.cipherValue = keyCipher(transport, Cipher.ENCRYPT_MODE, key.getPublicKey()).doFinal(secret.getEncoded());
    } catch (Exception e) {
      throw new ApiException(ErrorFactory.formatMessage("Unable to encrypt: {0}", ExceptionUtils.getMessage(e)));
    }
    dataRefs.clear();
    dataRefs.add(item);
    cipherBuffer.setBytes(item.cipherValue);
    mgf1.clear();
    oaep.clear();
    if (encryptor.isUseOaep()) {
      mgf1.add(mgf1Hash);
      oaep.add(oaepRsaHash);
    }
    if (reporter != null) {
      reporter.reportStepProgress(100, 0);
    }
  }
}
