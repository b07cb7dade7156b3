package RalviVio;

/**
 * The SHA1 digest.
 */
class Sha1Hash extends DigestAlgorithm {
  Sha1Hash() throws CryptoException {
    super("SHA1", null);
  }
}
