package RalviVio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The S/MIME work of a platform's own security engine, for a message that does not use the
 * built-in one. No platform engine is part of this program: each call is refused.
 */
class SmimeHelper {
  private final SmimeMessage message;

  SmimeHelper(SmimeMessage message) {
    this.message = message;
  }

  private static ApiException unavailable() {
    return new ApiException(702, "The platform security engine is not available on this platform.");
  }

  void begin() {
    throw unavailable();
  }

  void cleanup() {
  }

  void encrypt(InputStream in, OutputStream out, Vector headers, Vector contentHeaders) {
    throw unavailable();
  }

  void sign(InputStream in, OutputStream out, Vector headers, Vector contentHeaders) {
    throw unavailable();
  }

  void signAndEncrypt(InputStream in, OutputStream out, Vector headers, Vector contentHeaders) {
    throw unavailable();
  }

  void decrypt(InputStream in, OutputStream out, Vector headers, Vector contentHeaders) {
    throw unavailable();
  }

  void verify(InputStream in, OutputStream out, Vector headers, Vector contentHeaders) {
    throw unavailable();
  }

  void decryptAndVerify(InputStream in, OutputStream out, Vector headers, Vector contentHeaders) {
    throw unavailable();
  }
}
