package RalviVio;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * A public key packet that a key signs or whose signature it checks.
 */
class KeyPacket {
  final PGPPublicKey key;

  KeyPacket(PGPPublicKey key) {
    this.key = key;
  }
}
