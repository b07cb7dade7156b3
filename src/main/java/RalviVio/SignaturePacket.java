package RalviVio;

import org.bouncycastle.openpgp.PGPSignature;

/**
 * A signature packet to add to a key.
 */
class SignaturePacket extends Signature {
  SignaturePacket(PGPSignature signature) {
    super(signature);
  }
}
