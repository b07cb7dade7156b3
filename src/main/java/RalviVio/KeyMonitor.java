package RalviVio;

// Receives the current key, the subkeys and signatures of a key, and the messages of a key manager.
abstract class KeyMonitor extends PassphraseProvider
{
    // Passes the handle to the super class
    public KeyMonitor(Object handle)
    {
        super(handle);
    }
    public abstract void changeCurrentKey(String keyId);
    public abstract void addSubkey(String keyId, String fingerprint, String algoName, int keyLength, int keyFlags, String keyUsage, String created, String expiration, boolean revoked);
    public abstract PgpKey findKey(String keyId);
    public abstract void addSignature(String userId, String keyId, String signerId, String algoName, String hashAlgorithm, String created, int signatureClass, int validity);
    public abstract void logMessage(String message);
    public abstract void logVerbose(String message);
    public abstract void describeKey(PgpKey key, boolean isMaster, boolean includePublic);
}
