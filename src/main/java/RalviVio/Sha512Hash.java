package RalviVio;

/**
 * The SHA512 digest.
 */
class Sha512Hash extends DigestAlgorithm {
  Sha512Hash() throws CryptoException {
    super("SHA512", null);
  }
}
