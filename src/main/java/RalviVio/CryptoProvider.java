/*
 * Holds one process-wide CryptoProvider in a static field and defines the lookups a provider must
 * supply for ciphers, MACs, signatures, key factories, secure randoms and key pair generators.
 * setProvider replaces the shared instance from either a provider object or a name, and
 * getProvider returns it. The is*Supported methods search the corresponding list returned by the
 * subclass.
 */
package RalviVio;

import java.util.List;
import java.util.Map;

abstract class CryptoProvider {
  /**
   * Starts as a DefaultCryptoProvider, so getProvider never returns null unless a subclass passes
   * one in.
   */
  private static CryptoProvider provider = new DefaultCryptoProvider();

  public static Object mapGet(Map map, Object key) {
    return map.get(key);
  }

  public static void mapPut(Map map, Object key, Object value) {
    map.put(key, value);
  }

  public static Object newInstance(Class cls) throws Exception {
    return cls.newInstance();
  }

  public static void setDefaultProvider(boolean defaultProvider) {
    setProvider(createProvider(defaultProvider));
  }

  /**
   * Accepts a CryptoProvider instance or a provider name; any other object, and null, leaves the
   * current provider unchanged.
   */
  public static void setProvider(Object obj) {
    if (obj instanceof CryptoProvider)
      provider = (CryptoProvider)obj;
    else
    if (obj instanceof String) {
      String prov = (String)obj;
      // An empty name or the default provider's name selects a new DefaultCryptoProvider; any
      // other name is passed to NamedCryptoProvider.
      if (prov == null || prov.length() == 0 || ByteUtil.textEquals(prov, "/n software Default Crypto Provider")) {
        provider = new DefaultCryptoProvider();
      }
      else {
        try {
          provider = new NamedCryptoProvider(prov);
        }
        catch (Exception ex) {
          // Construction failures surface as ApiException code 202 with the cause's message.
          throw new ApiException(ex, 202, "Could not set default crypto provider: " + ExceptionUtils.getMessage(ex));
        }
      }
    }
  }

  public static CryptoProvider getProvider() {
    return provider;
  }

  /**
   * Returns a new DefaultCryptoProvider whatever the flag, so setDefaultProvider installs one in
   * every case.
   */
  public static CryptoProvider createProvider(boolean defaultProvider) {
    return new DefaultCryptoProvider();
  }

  /**
   * Linear search using ByteUtil.textEquals on each entry; entries must be Strings or the cast
   * fails.
   */
  private boolean containsMatch(List lst, String item) {
    for (int i = 0; i < lst.size(); i++) {
      if (ByteUtil.textEquals(item, (String)lst.get(i)))
        return true;
    }
    return false;
  }

  public boolean isCipherSupported(String cipherName) {
    try {
      // A failure to obtain the list, such as InvalidCipherException, is reported as not supported
      // rather than thrown.
      return containsMatch(getCiphers(), cipherName);
    }
    catch (Exception ex) {
      return false;
    }
  }

  public boolean isMacSupported(String algorithmName) {
    try {
      return containsMatch(getMacs(), algorithmName);
    }
    catch (Exception ex) {
      return false;
    }
  }

  public boolean isSignatureSupported(String algorithmName) {
    try {
      return containsMatch(getSignatures(), algorithmName);
    }
    catch (Exception ex) {
      return false;
    }
  }

  public boolean isKeyFactorySupported(String algorithmName) {
    try {
      return containsMatch(getKeyFactories(), algorithmName);
    }
    catch (Exception ex) {
      return false;
    }
  }

  public boolean isSecureRandomSupported(String algorithmName) {
    try {
      return containsMatch(getSecureRandoms(), algorithmName);
    }
    catch (Exception ex) {
      return false;
    }
  }

  public boolean isKeyPairGeneratorSupported(String algorithmName) {
    try {
      return containsMatch(getKeyPairGenerators(), algorithmName);
    }
    catch (Exception ex) {
      return false;
    }
  }

  public abstract String getName();

  public abstract List getCiphers() throws InvalidCipherException;

  public abstract List getMacs() throws InvalidCipherException;

  public abstract List getSignatures() throws InvalidCipherException;

  public abstract List getKeyFactories() throws InvalidCipherException;

  public abstract List getSecureRandoms() throws InvalidCipherException;

  public abstract List getKeyPairGenerators() throws InvalidCipherException;

  public abstract CipherInfo getCipher(String cipherName) throws InvalidCipherException;

  public abstract AlgorithmInfo getMac(String algorithmName) throws InvalidCipherException;

  public abstract AlgorithmInfo getSignature(String algorithmName) throws InvalidCipherException;

  public abstract KeyFactoryInfo getKeyFactory(String algorithmName) throws InvalidCipherException;

  public abstract SecureRandomInfo getSecureRandom(String algorithmName) throws InvalidCipherException;

  public abstract KeyPairGeneratorInfo getKeyPairGenerator(String algorithmName) throws InvalidCipherException;
}
