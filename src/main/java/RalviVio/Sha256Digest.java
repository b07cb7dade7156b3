/*
 * Sets up the inherited digest under the name "SHA256" with an optional key; the no-argument
 * constructor passes null.
 */
package RalviVio;

public class Sha256Digest
    extends DigestAlgorithm
{
    public Sha256Digest()
        throws CryptoException
    {
        this(null);
    }
    
    public Sha256Digest(byte[] key)
        throws CryptoException
    {
        super("SHA256", key);
    }

}
