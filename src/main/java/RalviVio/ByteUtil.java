package RalviVio;

import java.util.Arrays;

public final class ByteUtil {
  private ByteUtil() {
  }

  public static byte[] slice(byte[] bytes, int offset, int length) {
    return Arrays.copyOfRange(bytes, offset, offset + length);
  }

  /** Whether the two texts are the same, ignoring case. */
  public static boolean textEquals(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
