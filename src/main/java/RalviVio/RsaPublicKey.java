package RalviVio;

import java.math.BigInteger;

/**
 * An RSA public key read from the two unsigned integers of its encoding (modulus, public exponent).
 */
class RsaPublicKey extends RsaKey {
    /**
     * Reads the two key integers and initializes the base class with the given value.
     *
     * @param reader Reader positioned at the encoded key integers.
     * @param provider The provider of the key factory, passed on to the base class.
     */
    public RsaPublicKey(DerReader reader, String provider) {
        try {
            // Signum 1 reads the bytes as an unsigned magnitude, so a set top bit does not make
            // the value negative.
            modulus = new BigInteger(1, reader.readIntegerBytes());
            publicExponent = new BigInteger(1, reader.readIntegerBytes());
        } catch (Exception e) {
            // Any failure while reading either integer is reported as AuthException 280.
            throw new AuthException(280,
                "Error decoding key: password was incorrect.");
        }

        // Runs only after both integers have been read.
        load(provider);
    }
}
