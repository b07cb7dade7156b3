package RalviVio;

import java.security.SecureRandom;

/**
 * Random bytes for keys and IVs, from the system's secure random source.
 */
final class RandomBytes {
  private static final SecureRandom RANDOM = new SecureRandom();

  private RandomBytes() {
  }

  static byte[] generate(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
