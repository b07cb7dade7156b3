package RalviVio;

/**
 * A SecureRandom algorithm of a crypto provider.
 */
public class SecureRandomInfo extends AlgorithmInfo {
  SecureRandomInfo(String name, String provider) {
    super(name, provider);
  }
}
