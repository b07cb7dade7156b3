package RalviVio;

import java.util.Arrays;

/**
 * EC curve names and points.
 */
final class CurveUtil {
  static final String[] NAMES = { "secp256r1", "secp384r1", "secp521r1" };

  private CurveUtil() {
  }

  /** Splits an uncompressed point (04, X, Y) into X and Y. */
  static void splitPoint(byte[] point, byte[] x, byte[] y) {
    System.arraycopy(point, 1, x, 0, x.length);
    System.arraycopy(point, 1 + x.length, y, 0, y.length);
  }

  /** The name of curve 0, 1 or 2; "" for others. */
  static String curveName(int id) {
    return id >= 0 && id < NAMES.length ? NAMES[id] : "";
  }

  static int curveId(String name) {
    return Arrays.asList(NAMES).indexOf(name);
  }
}
