package RalviVio;

/**
 * A cryptographic operation that cannot be done: a size, name or key the algorithm does not take.
 */
public class CryptoException2 extends Exception {
  public CryptoException2(String message) {
    super(message);
  }
}
