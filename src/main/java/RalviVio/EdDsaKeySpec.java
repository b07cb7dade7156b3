/*
 * Pairs raw EdDSA key bytes with their Parameters as a KeySpec, which EdDsaKey passes to a
 * KeyFactory.
 */
package RalviVio;

import java.security.spec.KeySpec;

class EdDsaKeySpec implements KeySpec {
    private byte[] keyBytes;
    private Parameters params;

    public EdDsaKeySpec(byte[] key, Parameters params) {
        this.params = params;
        this.keyBytes = key;
    }

}
