package RalviVio;

import java.security.PrivateKey;

/**
 * An EdDSA private key of its raw bytes (the RFC 8032 private key), encoded as PKCS#8, with its
 * public key's bytes when known and the seed text it was made from.
 */
class EdDsaPrivateKey implements PrivateKey {
  private final byte[] key;
  private final byte[] publicKey;
  private final String seed;
  private final Parameters params;
  private final byte[] encoded;

  EdDsaPrivateKey(byte[] key, byte[] publicKey, String seed, Parameters params) {
    this.key = key.clone();
    this.publicKey = publicKey == null ? null : publicKey.clone();
    this.seed = seed;
    this.params = params;
    this.encoded = params.encode(key, true);
  }

  @Override
  public String getAlgorithm() {
    return "EdDSA";
  }

  @Override
  public String getFormat() {
    return "PKCS#8";
  }

  @Override
  public byte[] getEncoded() {
    return encoded.clone();
  }

  int getKeySize() {
    return params.getKeyLength() * 8;
  }
}
