package RalviVio;

/**
 * An algorithm of a crypto provider: its name and the JCE provider that has it.
 */
public class AlgorithmInfo {
  final String name;
  final String provider;

  AlgorithmInfo(String name, String provider) {
    this.name = name;
    this.provider = provider;
  }
}
