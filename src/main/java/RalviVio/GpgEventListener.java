package RalviVio;

/**
 * What the OpenPGP key manager (GpgController) reports: errors, messages, the keys, subkeys and
 * signatures it lists, and the passphrase it needs (the listener puts it in holder[0]).
 */
public interface GpgEventListener {
  void onError(int code, String message);

  /** A message of the manager. */
  void onMessage(String message);

  void logSignature(String userId, String keyId, String signerId, String algoName, String hashAlgorithm,
      String created, int signatureClass, int validity);

  void logFoundKey(String userId, String keyId, String fingerprint, boolean hasSecretKey, String algoName,
      int keyLength);

  void logPassphraseTry(String keyName, String keyId, String[] holder);

  void logFoundSubkey(String keyId, String fingerprint, String algoName, int keyLength, int keyFlags,
      String keyUsage, String created, String expiration, boolean revoked);
}
