package RalviVio;

/**
 * The SHA384 digest.
 */
class Sha384Hash extends DigestAlgorithm {
  Sha384Hash() throws CryptoException {
    super("SHA384", null);
  }
}
