package RalviVio;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A public/private key pair of a type (keyType), built with the key factories of the JDK or of a
 * provider named.
 */
public abstract class AsymmetricKey {
  protected int keyType;
  protected PublicKey publicKey;
  protected PrivateKey privateKey;

  public int getKeySize() {
    return 0;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  /** The key factory of the algorithm, of the provider when one is named. */
  protected KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
    return StringUtil.isEmpty(provider) ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
  }
}
