package RalviVio;

/**
 * The error of the algorithm objects (AbstractAesFactory and the digests): a CryptoException2.
 */
public class CryptoException extends CryptoException2 {
  public CryptoException(String message) {
    super(message);
  }
}
