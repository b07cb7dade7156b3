package RalviVio;

import javax.crypto.Cipher;

/**
 * Decrypts with AES in the JDK, with the modes and padding of AesEncryptor.
 */
class AesDecryptor extends AesEncryptor {
  AesDecryptor(byte[] key, byte[] iv, int mode, int padding) throws CryptoException {
    super(key, iv, mode, padding, Cipher.DECRYPT_MODE);
  }
}
