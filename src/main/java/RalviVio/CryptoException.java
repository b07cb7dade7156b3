package RalviVio;

/**
 * A cryptographic operation that cannot be done: a size, name or key the algorithm does not take.
 */
public class CryptoException extends Exception {
  public CryptoException(String message) {
    super(message);
  }
}
