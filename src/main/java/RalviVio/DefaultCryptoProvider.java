/*
 * Answers the provider queries from the JCE providers that providers() returns. The list methods
 * gather the distinct algorithm names of one service type, and the single-name methods pair a name
 * with the provider that offers it. Both walk providers() in its order, so overriding that one
 * method narrows every answer.
 */
package RalviVio;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * The algorithms of every JCE provider installed (the JDK's); a subclass narrows them to one
 * provider.
 */
class DefaultCryptoProvider extends CryptoProvider {
  /** The providers whose algorithms are offered. */
  protected Provider[] providers() {
    // Security.getProviders returns the installed providers in preference order.
    return Security.getProviders();
  }

  @Override
  public String getName() {
    return "Default";
  }

  private List list(String type) {
    List<String> names = new ArrayList<String>();
    for (Provider p : providers()) {
      for (Provider.Service s : p.getServices()) {
        // Names that repeat across providers are listed once, in order of first appearance; the
        // comparison is exact, so two case spellings both appear.
        if (s.getType().equals(type) && !names.contains(s.getAlgorithm())) {
          names.add(s.getAlgorithm());
        }
      }
    }
    return names;
  }

  /** The provider that has the algorithm of the type. */
  private String find(String type, String name) throws InvalidCipherException {
    for (Provider p : providers()) {
      for (Provider.Service s : p.getServices()) {
        // Case is ignored, and the earliest provider offering the service wins.
        if (s.getType().equals(type) && s.getAlgorithm().equalsIgnoreCase(name)) {
          return p.getName();
        }
      }
    }
    // A name no provider offers throws rather than returning null.
    throw new InvalidCipherException(type + " " + name + " is not supported.");
  }

  @Override
  public List getCiphers() {
    return list("Cipher");
  }

  @Override
  public List getMacs() {
    return list("Mac");
  }

  @Override
  public List getSignatures() {
    return list("Signature");
  }

  @Override
  public List getKeyFactories() {
    return list("KeyFactory");
  }

  @Override
  public List getSecureRandoms() {
    return list("SecureRandom");
  }

  @Override
  public List getKeyPairGenerators() {
    return list("KeyPairGenerator");
  }

  @Override
  public CipherInfo getCipher(String name) throws InvalidCipherException {
    return new CipherInfo(name, find("Cipher", name));
  }

  @Override
  public AlgorithmInfo getMac(String name) throws InvalidCipherException {
    return new AlgorithmInfo(name, find("Mac", name));
  }

  @Override
  public AlgorithmInfo getSignature(String name) throws InvalidCipherException {
    return new AlgorithmInfo(name, find("Signature", name));
  }

  @Override
  public KeyFactoryInfo getKeyFactory(String name) throws InvalidCipherException {
    return new KeyFactoryInfo(name, find("KeyFactory", name));
  }

  @Override
  public SecureRandomInfo getSecureRandom(String name) throws InvalidCipherException {
    return new SecureRandomInfo(name, find("SecureRandom", name));
  }

  @Override
  public KeyPairGeneratorInfo getKeyPairGenerator(String name) throws InvalidCipherException {
    return new KeyPairGeneratorInfo(name, find("KeyPairGenerator", name));
  }
}
