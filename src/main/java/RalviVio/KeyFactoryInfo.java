package RalviVio;

/**
 * A KeyFactory algorithm of a crypto provider.
 */
public class KeyFactoryInfo extends AlgorithmInfo {
  KeyFactoryInfo(String name, String provider) {
    super(name, provider);
  }
}
