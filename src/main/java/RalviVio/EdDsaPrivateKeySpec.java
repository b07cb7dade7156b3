package RalviVio;

import java.security.spec.KeySpec;

/**
 * Carries raw EdDSA private key bytes and their parameters into a JCE KeyFactory.
 */
class EdDsaPrivateKeySpec implements KeySpec {
  private final byte[] keyBytes;
  private final Parameters params;

  EdDsaPrivateKeySpec(byte[] key, Parameters params) {
    this.keyBytes = key;
    this.params = params;
  }
}
