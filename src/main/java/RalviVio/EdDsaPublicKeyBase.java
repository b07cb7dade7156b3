/*
 * Abstract EdDSA public key: subclasses supply the parameters and raw key bytes, and the format
 * name is empty.
 */
package RalviVio;

import java.security.PublicKey;

abstract class EdDsaPublicKeyBase implements PublicKey {
    public abstract Parameters getParameters();
    public abstract byte[] getKeyBytes();
    public String getAlgorithm() {
        return "EdDSA";
    }
    public String getFormat() {
        return "";
    }
}
