package RalviVio;

/**
 * A KeyPairGenerator algorithm of a crypto provider.
 */
public class KeyPairGeneratorInfo extends AlgorithmInfo {
  KeyPairGeneratorInfo(String name, String provider) {
    super(name, provider);
  }
}
