package RalviVio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable run of bytes that can be searched and cut.
 */
class ByteBuffer {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  ByteBuffer() {
  }

  ByteBuffer(byte[] data, int offset, int length) {
    bytes.write(data, offset, length);
  }

  void append(byte b) {
    bytes.write(b);
  }

  /** Where the bytes first hold the pattern, or -1. */
  int indexOf(byte[] pattern) {
    byte[] data = bytes.toByteArray();
    outer:
    for (int i = 0; i + pattern.length <= data.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  byte[] subBytes(int from, int to) {
    return Arrays.copyOfRange(bytes.toByteArray(), from, to);
  }

  byte[] toByteArray() {
    return bytes.toByteArray();
  }

  /** The bytes as text, one char each. */
  String asString() {
    return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
  }
}
