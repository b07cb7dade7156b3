/*
 * Wraps one JDK Cipher for AES, set up once in the constructor for encryption or, through the
 * protected constructor, for decryption; transform runs doFinal on the whole input.
 */
package RalviVio;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with AES in the JDK. Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB; padding 1 is PKCS#7, any
 * other none.
 */
class AesEncryptor implements CipherEngine {
  /**
   * mode indexes this array directly: 1 gives CBC, while 0 or a value above 4 fails inside the
   * constructor's try and becomes a CryptoException.
   */
  private static final String[] MODES = { null, "CBC", "ECB", "OFB", "CFB" };
  private final Cipher cipher;

  AesEncryptor(byte[] key, byte[] iv, int mode, int padding) throws CryptoException {
    this(key, iv, mode, padding, Cipher.ENCRYPT_MODE);
  }

  protected AesEncryptor(byte[] key, byte[] iv, int mode, int padding, int direction) throws CryptoException {
    try {
      cipher = Cipher.getInstance("AES/" + MODES[mode] + "/" + (padding == 1 ? "PKCS5Padding" : "NoPadding"));
      // ECB uses no IV, so iv is ignored for mode 2.
      if (mode == 2) {
        cipher.init(direction, new SecretKeySpec(key, "AES"));
      } else {
        cipher.init(direction, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      }
    } catch (Exception e) {
      throw new CryptoException(ExceptionUtils.getMessage(e));
    }
  }

  @Override
  public byte[] transform(byte[] data) throws CryptoException {
    try {
      return cipher.doFinal(data);
    } catch (Exception e) {
      throw new CryptoException(ExceptionUtils.getMessage(e));
    }
  }
}
