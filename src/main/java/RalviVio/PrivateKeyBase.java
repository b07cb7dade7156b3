package RalviVio;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/**
 * An EC private key read from its encoding: the private value, the curve parameters and the public
 * key, with the curves of the JDK (by name or object identifier).
 */
abstract class PrivateKeyBase {
  protected BigInteger privateValue;
  protected ECParameterSpec params;
  protected PublicKey publicKey;
  protected String password;

  protected PrivateKeyBase() {
  }

  /** The curve (0 P-256, 1 P-384, 2 P-521) of the parameters, by the size of their field; -1 for others. */
  static int curveId(ECParameterSpec spec) {
    int bits = spec.getCurve().getField().getFieldSize();
    return bits == 256 ? 0 : bits == 384 ? 1 : bits == 521 ? 2 : -1;
  }

  /** The parameters of a named curve (a name or an object identifier). */
  protected ECParameterSpec curveParameters(String curve) {
    try {
      AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
      p.init(new ECGenParameterSpec(curve));
      return p.getParameterSpec(ECParameterSpec.class);
    } catch (Exception e) {
      throw new AuthException(280, "The curve " + curve + " is not supported.");
    }
  }

  /** The public key of an uncompressed point on the curve. */
  protected PublicKey decodePublicKey(byte[] point, String curve) {
    try {
      ECParameterSpec spec = params != null ? params : curveParameters(curve);
      int len = (point.length - 1) / 2;
      byte[] x = new byte[len];
      byte[] y = new byte[len];
      CurveUtil.splitPoint(point, x, y);
      return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(new BigInteger(1, x),
          new BigInteger(1, y)), spec));
    } catch (AuthException e) {
      throw e;
    } catch (Exception e) {
      throw new AuthException(280, "Error decoding key: password was incorrect.");
    }
  }

  /** The password of an encrypted key; the keys read here are not encrypted. */
  protected void setPassword(String value) {
    password = value;
  }

  public ECParameterSpec getParams() {
    return params;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }
}
