package RalviVio;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the document readers.
 */
final class ByteUtils {
  private ByteUtils() {
  }

  /** The text of UTF-8 bytes. */
  static String fromBytes(byte[] bytes, int offset, int length) {
    return new String(bytes, offset, length, StandardCharsets.UTF_8);
  }

  /** The big-endian number of the bytes. */
  static int toInt(byte[] bytes, int offset, int length) {
    int value = 0;
    for (int i = offset; i < offset + length; i++) {
      value = value << 8 | bytes[i] & 255;
    }
    return value;
  }

  static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** The number of hex digits (a registry DWORD, up to 0xFFFFFFFF). */
  static long parseHex(String hex) {
    return Long.parseLong(hex, 16);
  }
}
