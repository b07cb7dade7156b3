package RalviVio;

import java.util.Arrays;

public final class ByteUtil {
  private ByteUtil() {
  }

  public static byte[] slice(byte[] bytes, int offset, int length) {
    return Arrays.copyOfRange(bytes, offset, offset + length);
  }
}
