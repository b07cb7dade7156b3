/*
 * Holds an EdDSA public key's raw bytes and its parameters, with the X.509 encoding built once in
 * the constructor by params.encode; the getters hand out copies, so callers cannot change the
 * stored arrays.
 */
package RalviVio;

/**
 * An EdDSA public key of its raw bytes (RFC 8032), encoded as a SubjectPublicKeyInfo.
 */
class EdDsaPublicKey extends EdDsaPublicKeyBase {
  private final byte[] key;
  private final Parameters params;
  private final byte[] encoded;

  EdDsaPublicKey(byte[] key, Parameters params) {
    this.key = key.clone();
    this.params = params;
    this.encoded = params.encode(key, false);
  }

  @Override
  public Parameters getParameters() {
    return params;
  }

  @Override
  public byte[] getKeyBytes() {
    return key.clone();
  }

  @Override
  public byte[] getEncoded() {
    return encoded.clone();
  }

  @Override
  public String getFormat() {
    return "X.509";
  }

  int getKeySize() {
    // Bits from the parameters' key length in bytes, so a 32-byte key gives 256.
    return params.getKeyLength() * 8;
  }
}
