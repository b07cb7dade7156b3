package RalviVio;

/**
 * An encryptor or decryptor of the AES algorithm object.
 */
public interface CipherEngine extends CryptoTransform {
}
