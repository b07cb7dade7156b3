package RalviVio;

/**
 * A Cipher algorithm of a crypto provider.
 */
public class CipherInfo extends AlgorithmInfo {
  CipherInfo(String name, String provider) {
    super(name, provider);
  }
}
