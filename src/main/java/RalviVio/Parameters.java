package RalviVio;

/**
 * The EdDSA curve of an algorithm number: 3 Ed25519 (32-byte keys), 4 Ed448 (57-byte keys).
 */
class Parameters {
  final int algorithm;

  Parameters(int algorithm) {
    if (algorithm != 3 && algorithm != 4) {
      throw new AuthException(280, "EdDSA algorithm " + algorithm + " is not supported.");
    }
    this.algorithm = algorithm;
  }

  String getName() {
    return algorithm == 3 ? "Ed25519" : "Ed448";
  }

  /** The length of a key in bytes. */
  int getKeyLength() {
    return algorithm == 3 ? 32 : 57;
  }

  /** The DER that comes before the key in its encoding (SubjectPublicKeyInfo, or PKCS#8 when private). */
  byte[] prefix(boolean isPrivate) {
    String hex = algorithm == 3 ? isPrivate ? "302e020100300506032b657004220420" : "302a300506032b6570032100"
        : isPrivate ? "3047020100300506032b6571043b0439" : "3043300506032b6571033a00";
    return java.util.HexFormat.of().parseHex(hex);
  }

  byte[] encode(byte[] key, boolean isPrivate) {
    if (key.length != getKeyLength()) {
      throw new AuthException(280, getName() + " keys are " + getKeyLength() + " bytes long.");
    }
    byte[] prefix = prefix(isPrivate);
    byte[] out = java.util.Arrays.copyOf(prefix, prefix.length + key.length);
    System.arraycopy(key, 0, out, prefix.length, key.length);
    return out;
  }
}
