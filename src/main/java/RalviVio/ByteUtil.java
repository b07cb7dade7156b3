package RalviVio;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Text and byte helpers.
 */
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

  static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  static byte[] copyRange(byte[] data, int offset, int length) {
    return Arrays.copyOfRange(data, offset, offset + length);
  }

  /** The bytes as text, one char each. */
  static String bytesToString(byte[] bytes) {
    return new String(bytes, StandardCharsets.ISO_8859_1);
  }

  /** The text as bytes, one each. */
  static byte[] stringToBytes(String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  /** The text of a preference list: at most max ids, as comma-separated numbers. */
  static byte[] toPreferenceArray(int max, byte[] ids) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < ids.length && i < max; i++) {
      s.append(i > 0 ? "," : "").append(ids[i] & 255);
    }
    return stringToBytes(s.toString());
  }

  /** The ids of the text of a preference list, at most max. */
  static byte[] decodePreferences(int max, byte[] text) {
    String[] parts = bytesToString(text).split("[,\\s]+");
    byte[] ids = new byte[Math.min(max, parts.length)];
    int n = 0;
    for (String part : parts) {
      if (!part.isEmpty() && n < ids.length) {
        ids[n++] = (byte) Integer.parseInt(part);
      }
    }
    return Arrays.copyOf(ids, n);
  }

  /** The text without the blanks and line ends around it. */
  static String normalize(String s) {
    return s == null ? "" : s.trim();
  }

  /** The text as UTF-8 bytes. */
  static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static String toText(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** The bytes of base64 text (line breaks and blanks ignored). */
  static byte[] decode(String base64) {
    return java.util.Base64.getMimeDecoder().decode(base64);
  }

  /** The base64 of the bytes, in lines of 76 when lineBreaks is set. */
  static byte[] encode(byte[] bytes, boolean lineBreaks) {
    return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(bytes);
  }
}
