package RalviVio;

import java.math.BigInteger;

/**
 * A key read from two unsigned integers of an encoded key.
 */
class KeyExchangeAuth extends AbstractAuthentication {
    /**
     * Reads the two key integers and initializes the base class with the given value.
     *
     * @param prebuf Reader positioned at the encoded key integers.
     * @param challenge Value passed on to the base class.
     */
    public KeyExchangeAuth(DerReader prebuf, String challenge) {
        try {
            // Signum 1 reads the bytes as an unsigned magnitude, so a set top bit does not make
            // the value negative.
            modulus = new BigInteger(1, prebuf.readIntegerBytes());
            publicExponent = new BigInteger(1, prebuf.readIntegerBytes());
        } catch (Exception e) {
            // Any failure while reading either integer is reported as AuthException 280.
            throw new AuthException(280,
                "Error decoding key: password was incorrect.");
        }

        // Runs only after both integers have been read.
        load(challenge);
    }
}
