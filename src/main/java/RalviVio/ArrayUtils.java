package RalviVio;

import java.util.Arrays;

/**
 * Array helpers.
 */
final class ArrayUtils {
  private ArrayUtils() {
  }

  static void fill(int[] array, int value) {
    Arrays.fill(array, value);
  }

  /** A copy of the bytes. */
  static byte[] copy(byte[] bytes) {
    return bytes.clone();
  }
}
