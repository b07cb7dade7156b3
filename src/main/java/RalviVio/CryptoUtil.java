package RalviVio;

import java.io.File;
import java.util.Base64;

/**
 * Helpers of the EC and JOSE components: hex and base64url text, file sizes, digests fed in parts,
 * and the crypto engines by name.
 */
final class CryptoUtil {
  private CryptoUtil() {
  }

  static boolean isHexChar(char c) {
    return Character.digit(c, 16) >= 0;
  }

  /** Appends the bytes as upper-case hex. */
  static void encodeHex(byte[] data, int length, TextBuffer out) {
    PgpUtil.appendHex(data, length, out);
  }

  /** Appends the bytes of the hex digits of the text (other characters are skipped). */
  static void decodeHex(String text, TextBuffer out) {
    int high = -1;
    for (char c : text.toCharArray()) {
      int v = Character.digit(c, 16);
      if (v < 0) {
        continue;
      }
      if (high < 0) {
        high = v;
      } else {
        out.append((byte) (high << 4 | v));
        high = -1;
      }
    }
  }

  /** Appends the bytes as base64url without padding (as JOSE writes them). */
  static void encodeBase64(byte[] data, int offset, int length, TextBuffer out) {
    out.append(Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + length)));
  }

  /** Appends the bytes of base64url or base64 text. */
  static void decodeBase64(String text, TextBuffer out) {
    for (byte b : Base64.getUrlDecoder().decode(text.trim().replace('+', '-').replace('/', '_').replace("=", ""))) {
      out.append(b);
    }
  }

  static long fileLength(String path) {
    return new File(path).length();
  }

  /** Feeds the digest; with last set, finishes it and puts the digest into out. */
  static void updateDigest(HashBase digest, byte[] data, int length, boolean last, TextBuffer out) throws CryptoException {
    if (last) {
      digest.updateAndDigest(data, 0, length);
      out.setBytes(digest.getDigest());
    } else {
      digest.updateAndCopy(data, 0, length, new byte[length], 0);
    }
  }

  /** The engine of the name: "ecdsa" is the EC engine. */
  static Object createCrypto(String name) {
    if ("ecdsa".equalsIgnoreCase(name)) {
      return new EcEngine();
    }
    throw new ApiException(ErrorFactory.formatMessage("The crypto engine {0} is not known.", name));
  }
}
