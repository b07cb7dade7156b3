/*
 * Holds RSA key components as big integers and turns them into platform key objects through a
 * KeyFactory from the named provider. load needs a modulus and at least one exponent. It builds a
 * public key when a public exponent is present and a private key when a private exponent is
 * present. With the public exponent and both primes also present, the missing CRT values are
 * derived and a CRT private key is built. Otherwise a plain modulus and exponent key is used.
 */
package RalviVio;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

 abstract class RsaKey extends AsymmetricKey {
    protected BigInteger modulus = null;
    protected BigInteger publicExponent = null;
    protected BigInteger privateExponent = null;
    
    protected BigInteger primeP = null;
    protected BigInteger primeQ = null;

    protected BigInteger dP = null;
    protected BigInteger dQ = null;
    protected BigInteger qInv = null;

    protected RsaKey()
    {
        super();
        keyType = 1;
    }

    @Override
    public int getKeySize()
    {
        // Key size is the modulus bit length, e.g. 2048 for a 2048-bit modulus, and 0 before a
        // modulus is set.
        return modulus != null ?
            modulus.bitLength() : 0;
    }

    protected void load(String provider)
        throws AuthException
    {
        if(modulus == null)
            throw new AuthException(280, "RSA key data contained no modulus.");
        if(publicExponent == null && privateExponent == null)
            throw new AuthException(280, "RSA key data contained no public or private values.");
        try
        {
            KeyFactory keyFactory = getKeyFactory("RSA", provider);
            if(publicExponent != null)
            {
                RSAPublicKeySpec keySpec =
                    new RSAPublicKeySpec(modulus, publicExponent);
                publicKey = keyFactory.generatePublic(keySpec);
            }
            if(privateExponent != null)
            {
                if(publicExponent != null &&
                    primeP != null &&
                    primeQ != null)
                {
                    // Only missing CRT values are derived: dP = d mod (p-1), dQ = d mod (q-1),
                    // qInv = q^-1 mod p; e.g. p=61, q=53, d=2753 give dP=53, dQ=49, qInv=38.
                    if(dP == null)
                        dP = privateExponent.mod(primeP.subtract(BigInteger.ONE));
                    if(dQ == null)
                        dQ = privateExponent.mod(primeQ.subtract(BigInteger.ONE));
                    if(qInv == null)
                        qInv = primeQ.modInverse(primeP);
                    RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec =
                        new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, dP, dQ, qInv);
                    privateKey = keyFactory.generatePrivate(rsaPrivateCrtKeySpec);
                } else
                {
                    RSAPrivateKeySpec keySpec =
                        new RSAPrivateKeySpec(modulus, privateExponent);
                    privateKey = keyFactory.generatePrivate(keySpec);
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure here, such as an invalid spec, is reported as AuthException 280 with a
            // fixed message; a public key built earlier in the try stays set.
            throw new AuthException(280, "Could not validate RSA key data.");
        }
    }
}
