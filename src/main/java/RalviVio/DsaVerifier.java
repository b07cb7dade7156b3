package RalviVio;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Checks a DSA signature with SHA-1 (algorithm 0): the XML value is r and s side by side, which
 * is turned into the DER the JDK reads.
 */
public class DsaVerifier extends RsaVerifier {
  public DsaVerifier(Object owner, Object context) {
    super(owner, context);
  }

  @Override
  protected String name() {
    return "SHA1withDSA";
  }

  @Override
  protected byte[] signatureBytes() {
    int half = signature.length / 2;
    CodecBuffer sequence = new CodecBuffer();
    for (byte[] part : new byte[][] { Arrays.copyOf(signature, half), Arrays.copyOfRange(signature, half, signature.length) }) {
      CodecBuffer integer = new CodecBuffer();
      integer.write(new BigInteger(1, part).toByteArray());
      integer.wrap(2);
      sequence.write(integer.toByteArray());
    }
    sequence.wrap(0x30);
    return sequence.toByteArray();
  }

  /** The r and s of a DER DSA signature, side by side, each of the size given. */
  static byte[] toXml(byte[] der, int size) {
    DerReader reader = new DerReader(der);
    byte[] out = new byte[2 * size];
    for (int i = 0; i < 2; i++) {
      byte[] n = new BigInteger(1, reader.readIntegerBytes()).toByteArray();
      int len = Math.min(n.length, size);
      System.arraycopy(n, n.length - len, out, i * size + size - len, len);
    }
    return out;
  }
}
