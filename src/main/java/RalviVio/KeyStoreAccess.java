/*
 * Declares the operations a key store must offer: keeping key entries with their certificate
 * chains, saving and reopening session records by id, looking up passwords, aliases, keys and
 * certificates, signing and storing data, reloading, and trusting new certificates.
 */
package RalviVio;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

interface KeyStoreAccess 
{
    public void storeKeyEntry(String ciscaAlias, Certificate cert, PrivateKey key, String password, Certificate[] certChains);

    public Certificate[] getCertificateChain(String alias);

    public void storeSessionRecord(String id, int keyspace, int hmacAlgo, int certHashAlgo, 
            KeyRecord cipherSuite, RecordCacher selfCacher, Vector<RecordCacher> certCachers, String encryptKeyId, int encryptKeyspace, String sharedKeyId, String client);

    /**
     * The only method here that declares a checked exception; the others can report failure only
     * through return values or unchecked exceptions.
     */
    public void importRecord(CommonRecord commonRecord) throws Exception;

    public void removeEntry(String id);

    public RecordCacher openRecord(String id, byte[] key);

    public KeyRecord[] getEntries(String id);

    public X509Certificate getRootCertificate();

    public int countEntries();

    public String getPassword(String id, String client);

    public boolean hasEntry(String id);

    public String getAlias(String client);

    public PrivateKey getPrivateKey(String alias, String password);

    public String signData(String secruteProp, byte[] clientWelcome);

    public PublicKey getPublicKey(String id, byte[] hashdata);

    public void storeData(int iKeyAction, byte[] compressedData, String alias);

    public void reload();

    public void addTrustedCertificate(X509Certificate cert);
}
