package RalviVio;

import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A digest of the JDK (or of Bouncy Castle, for those the JDK lacks) by its name (SHA1, MD5,
 * SHA256, RIPEMD160, with or without the dash), or, with a key, the HMAC of that digest.
 */
public class DigestAlgorithm extends HashBase {
  private MessageDigest digest;
  private Mac mac;

  public DigestAlgorithm(String name, byte[] key) throws CryptoException {
    String jdkName = name.toUpperCase().replaceFirst("^SHA-?(\\d+)$", "SHA-$1");
    try {
      if (key == null) {
        digest = java.security.Security.getAlgorithms("MessageDigest").contains(jdkName) ? MessageDigest.getInstance(jdkName)
            : MessageDigest.getInstance(jdkName, EncryptionProcessor.BC);
      } else {
        mac = Mac.getInstance("Hmac" + jdkName.replace("-", ""));
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
      }
    } catch (Exception e) {
      throw new CryptoException("Hash algorithm " + name + " is not supported.");
    }
  }

  @Override
  public void reset() {
    count = 0;
    if (digest != null) {
      digest.reset();
    } else {
      mac.reset();
    }
  }

  @Override
  protected void processBlock(byte[] buf, int offset, int len) {
    count += len;
    if (digest != null) {
      digest.update(buf, offset, len);
    } else {
      mac.update(buf, offset, len);
    }
  }

  @Override
  protected byte[] finishDigest() {
    return digest != null ? digest.digest() : mac.doFinal();
  }
}
