/*
 * Holds an EdDSA public key, private key or both, built from raw bytes. setKeyData, which the
 * argument constructor calls, requires at least one of the two arrays and stores the algorithm's
 * Parameters. A non-empty provider name selects a JCE KeyFactory; otherwise the internal
 * EdDsaPublicKey and EdDsaPrivateKey classes build the keys.
 */
package RalviVio;

import java.security.KeyFactory;

class EdDsaKey extends KeyPairBase {
    protected Parameters params = null;

    @Override
    public int getKeySize() {
        if (this.publicKey != null) {
            return ((EdDsaPublicKey)this.publicKey).getKeySize();
        }
        if (this.privateKey != null) {
            return ((EdDsaPrivateKey)this.privateKey).getKeySize();
        }
        return 0;
    }

    // object identifiers of Ed25519 (3) and Ed448 (4)
    public static String getOid(int nAlgorithm) {
        if (nAlgorithm == 3)
            return "1.3.101.112";
        else if (nAlgorithm == 4)
            return "1.3.101.113";

        // Any other algorithm number yields an empty string.
        return "";
    }

    public void setKeyData(int algorithm, byte[] public_key, byte[] private_key, String seed, String provider) {
        if (private_key == null && public_key == null) {
            throw new AuthException("EdDsa key data contained no public or private values.");
        }

        // keyType and params change before any key is built, so they stay changed even if building
        // then fails.
        this.keyType = 4;
        params = new Parameters(algorithm);

        try {
            if (!ByteUtils.isNullOrEmpty(provider)) {
                /* JCE implementation */
                KeyFactory kf = getKeyFactory("EdDSA", provider);

                if (public_key != null)
                    this.publicKey = kf.generatePublic(new EdDsaKeySpec(public_key, this.params));
                // The JCE path builds the private key from its bytes alone, while the internal
                // path also passes the public bytes and the seed.
                if (private_key != null)
                    this.privateKey = kf.generatePrivate(new EdDsaPrivateKeySpec(private_key, this.params));
            }
            else {
                /* internal implementation */
                if (public_key != null)
                    this.publicKey = new EdDsaPublicKey(public_key, this.params);

                if (private_key != null)
                    this.privateKey = new EdDsaPrivateKey(private_key, public_key, seed, this.params);
            }

        } catch (Exception e) {
            // Any failure from either path becomes AuthException 280, without the original
            // exception attached.
            throw new AuthException(280, "Could not validate EdDSA key data.");
        }

    }

    public EdDsaKey() {
    }

    public EdDsaKey(int algorithm, byte[] public_key, byte[] private_key, String seed, String provider) {
        setKeyData(algorithm, public_key, private_key, seed, provider);
    }

}
