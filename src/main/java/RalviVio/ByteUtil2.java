package RalviVio;

/**
 * Text and byte helpers of the security components.
 */
final class ByteUtil2 {
  private ByteUtil2() {
  }

  static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
