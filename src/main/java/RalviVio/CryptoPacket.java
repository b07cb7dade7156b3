package RalviVio;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * A subkey to add to a key: its public part, and its secret part when it has one.
 */
class CryptoPacket {
  final PGPPublicKey publicKey;
  final PGPSecretKey secretKey;

  CryptoPacket(PGPPublicKey publicKey, PGPSecretKey secretKey) {
    this.publicKey = publicKey;
    this.secretKey = secretKey;
  }
}
