package RalviVio;

/**
 * A subkey listed with a key: its key id, fingerprint, algorithm, size, key flags, creation time
 * (milliseconds), validity (seconds, 0 for none) and whether it is revoked.
 */
class SubkeyEntry {
  private final String keyId;
  private final String fingerprint;
  private final int algorithm;
  private final int bits;
  private final int keyFlags;
  private final long created;
  private final long validSeconds;
  private final boolean revoked;

  SubkeyEntry(String keyId, String fingerprint, int algorithm, int bits, int keyFlags, long created,
      long validSeconds, boolean revoked) {
    this.keyId = keyId;
    this.fingerprint = fingerprint;
    this.algorithm = algorithm;
    this.bits = bits;
    this.keyFlags = keyFlags;
    this.created = created;
    this.validSeconds = validSeconds;
    this.revoked = revoked;
  }

  String getKeyId() {
    return keyId;
  }

  String getFingerprint() {
    return fingerprint;
  }

  int getAlgorithm() {
    return algorithm;
  }

  int getKeyBits() {
    return bits;
  }

  int getKeyFlags() {
    return keyFlags;
  }

  long getCreationTime() {
    return created;
  }

  long getExpirationTime() {
    return validSeconds;
  }

  boolean isRevoked() {
    return revoked;
  }
}
