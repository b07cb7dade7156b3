package RalviVio;

/**
 * The OpenPGP hash algorithms the key manager signs with: MD5, SHA1, RIPEMD160, SHA256, SHA384,
 * SHA512 and SHA224.
 */
final class HashTables {
  static final byte[] hashAlgorithms = { 1, 2, 3, 8, 9, 10, 11 };

  private HashTables() {
  }
}
