package RalviVio;

/**
 * An encryptor or decryptor of a symmetric algorithm.
 */
public interface CryptoTransform {
  /** Encrypts or decrypts the whole data, padding included. */
  byte[] transform(byte[] data) throws CryptoException;
}
