/*
 * Turns a certificate's EC key into a KeyParams: the curve id, plus the public point's coordinates
 * and the private scalar as fixed-length arrays sized to the curve's field. Without a private key,
 * the scalar is an empty array rather than null.
 */
package RalviVio;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;

/**
 * The EC key of a certificate as the engine takes it.
 */
final class KeyExtractor {
  private KeyExtractor() {
  }

  static Object extractKeyParams(Certificate cert) {
    ECPublicKey key = (ECPublicKey) cert.getPublicKey();
    int curve = PrivateKeyBase.curveId(key.getParams());
    // The field size is rounded up to whole bytes; a 521-bit field gives (521 + 7) / 8 = 66.
    int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
    KeyParams params = new KeyParams();
    params.curve = curve;
    params.publicX = EcEngine.fixed(key.getW().getAffineX(), size);
    params.publicY = EcEngine.fixed(key.getW().getAffineY(), size);
    params.privateKey = cert.getPrivateKey() == null ? new byte[0]
        : EcEngine.fixed(((java.security.interfaces.ECPrivateKey) cert.getPrivateKey()).getS(), size);
    return params;
  }
}
