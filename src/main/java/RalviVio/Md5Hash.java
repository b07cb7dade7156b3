package RalviVio;

/**
 * The MD5 digest.
 */
class Md5Hash extends DigestAlgorithm {
  Md5Hash() throws CryptoException {
    super("MD5", null);
  }
}
