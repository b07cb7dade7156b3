package RalviVio;

/**
 * A signature listed with a key or user id: its signer, type, algorithms and time (milliseconds),
 * and the status of its check (0 not checked, 1 invalid, 2 valid, 3 signer unknown).
 */
class KeyEntry {
  private final Signature signature;
  private final String signerKeyId;
  private final TrustLevel trustLevel;
  private int status;
  private String signerName = "";

  KeyEntry(Signature signature, String signerKeyId, TrustLevel trustLevel) {
    this.signature = signature;
    this.signerKeyId = signerKeyId;
    this.trustLevel = trustLevel;
  }

  String getSignerKeyId() {
    return signerKeyId;
  }

  int getStatus() {
    return status;
  }

  void setStatus(int status) {
    this.status = status;
  }

  Signature getSignature() {
    return signature;
  }

  TrustLevel getTrustLevel() {
    return trustLevel;
  }

  String getSignerName() {
    return signerName;
  }

  void setSignerName(String name) {
    signerName = name;
  }

  long getCreationTime() {
    return signature.signature.getCreationTime().getTime();
  }

  int getKeyAlgorithm() {
    return signature.signature.getKeyAlgorithm();
  }

  int getHashAlgorithm() {
    return signature.signature.getHashAlgorithm();
  }

  int getSignatureType() {
    return signature.signature.getSignatureType();
  }
}
