/*
 * Parses an EC private key structure in order. It reads a version integer and the private value,
 * then an optional tagged block giving curve parameters, either inline or by OID. Last comes an
 * optional tagged block holding the public key bit string. Failures while reading the sequence,
 * version or private value are reported as a wrong password. parseCurveParameters turns inline
 * parameters into a Java ECParameterSpec.
 */
package RalviVio;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcPrivateKey extends PrivateKeyBase
{
  protected EcPrivateKey()
  {
  }

  public EcPrivateKey(byte[] key, String password)
  {
    parseKey(key, password, null);
  }

  protected static ECParameterSpec parseCurveParameters(byte[] bytes)
  {
    ECParameterSpec spec;
    EllipticCurve curve;
    AsnOutput seq1, seq2;
    ECPoint point;

    // Reads a version and a field sequence whose first element is skipped and whose second is the
    // prime. It then reads a curve sequence of a, b and an optional seed.
    seq1 = new AsnOutput(bytes);
    seq1.readInt();
    seq2 = new AsnOutput(seq1.readValue());
    seq2.skip();

    ECFieldFp field = new ECFieldFp(new BigInteger(1, seq2.readValue()));
    seq2 = new AsnOutput(seq1.readValue());
    BigInteger a = new BigInteger(1, seq2.readValue());
    BigInteger b = new BigInteger(1, seq2.readValue());
    byte[] seed = null;
    if(!seq2.atEnd())
      seed = seq2.readBitString();

    curve = new EllipticCurve(field, a, b, seed);

    bytes = seq1.readValue();
    // The point is one leading byte followed by x and y of equal length, so a 65-byte point gives
    // two 32-byte coordinates.
    int len = (bytes.length - 1) / 2;
    byte[] xb = new byte[len];
    byte[] yb = new byte[len];
    CurveUtil.splitPoint(bytes, xb, yb);
    point = new ECPoint(new BigInteger(1, xb), new BigInteger(1, yb));

    BigInteger order = new BigInteger(1, seq1.readValue());
    // The cofactor stays 1 when the sequence ends after the order.
    int cofactor = 1;
    if(!seq1.atEnd())
      cofactor = seq1.readInt();

    spec = new ECParameterSpec(curve, point, order, cofactor);

    return spec;
  }

  protected void parseKey(byte[] bytes, String password, String encryptionAlgorithm)
  {
    AsnOutput seq = new AsnOutput(bytes);
    try
    {
      seq.readSequence();
      seq.readInt();
    }
    catch(Exception e)
    {
      throw new AuthException(280, "Error decoding key: password was incorrect.");
    }

    try
    {
      privateValue = new BigInteger(1, seq.readValue());
    }
    catch(Exception e)
    {
      throw new AuthException(280, "Error decoding key: password was incorrect.");
    }

    byte[] content = null;

    if(!seq.atEnd())
      content = seq.readValue();
    // constructed, context-specific [0]: curve parameters
    if(content != null && (seq.getTag() & 0x20) == 0x20 && (seq.getTag() & 0x0f) == 0)
    {
      AsnOutput p = new AsnOutput(content);
      // If the peeked tag has bit 0x10 set, the block holds explicit parameters and the curve name
      // is derived from them. Otherwise it holds a named-curve OID.
      if((p.peekTag() & 0x10) == 0x10)
      {
        byte[] id = p.readValue();
        params = parseCurveParameters(id);
        encryptionAlgorithm = CurveUtil.curveName(PrivateKeyBase.curveId(params));
      }
      else
      {
        encryptionAlgorithm = p.readOid();
        params = curveParameters(encryptionAlgorithm);
      }

      // Advances so the public-key check below sees the next block's tag instead of the parameters
      // block.
      if(!seq.atEnd())
        content = seq.readValue();
    }

    // constructed, context-specific [1]: public key
    if(content != null && (seq.getTag() & 0x20) == 0x20 && (seq.getTag() & 0x0f) == 1)
    {
      // Uses the curve name found above, or the caller's encryptionAlgorithm when no parameters
      // block was present.
      publicKey = decodePublicKey(new AsnOutput(content).readBitString(), encryptionAlgorithm);
    }

    setPassword(password);
  }
}
