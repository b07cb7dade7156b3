package RalviVio;

/**
 * Names made fit to stand as API property names.
 */
final class NameUtil {
  private NameUtil() {
  }

  /** The name with each character other than a letter, digit or underscore made an underscore. */
  static String normalize(String name) {
    return name == null ? null : name.replaceAll("[^\\p{L}\\p{N}_]", "_");
  }
}
