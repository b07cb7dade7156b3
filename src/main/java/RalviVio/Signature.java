package RalviVio;

import org.bouncycastle.openpgp.PGPSignature;

/**
 * An OpenPGP signature of a key or user id.
 */
class Signature {
  PGPSignature signature;

  Signature() {
  }

  Signature(PGPSignature signature) {
    this.signature = signature;
  }
}
