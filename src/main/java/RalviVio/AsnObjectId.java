/*
 * Turns the content of tag 6 into dotted text and turns dotted text back into DER. Each arc is
 * written base 128, with the high bit set on every byte but its last. The first two arcs share one
 * number.
 */
package RalviVio;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * An OBJECT IDENTIFIER; value and oid hold it as dotted text.
 */
public class AsnObjectId extends AsnElement {
  String value = "";
  String oid = "";

  public AsnObjectId() {
    tag = 6;
  }

  @Override
  protected int parseContent(byte[] bytes, int pos) {
    StringBuilder s = new StringBuilder();
    BigInteger part = BigInteger.ZERO;
    for (int i = pos; i < pos + length; i++) {
      part = part.shiftLeft(7).or(BigInteger.valueOf(bytes[i] & 0x7F));
      if ((bytes[i] & 0x80) == 0) {
        if (s.length() == 0) {
          // The first number is X*40+Y, and capping it at 80 keeps X at 0, 1 or 2: 42 gives 1.2,
          // and 100 gives 2.20.
          int first = part.min(BigInteger.valueOf(80)).intValue() / 40;
          s.append(first).append('.').append(part.subtract(BigInteger.valueOf(first * 40L)));
        } else {
          s.append('.').append(part);
        }
        part = BigInteger.ZERO;
      }
    }
    value = oid = s.toString();
    return parseEnd(bytes, pos + length);
  }

  @Override
  public void encode(CodecBuffer out) {
    // The oid text is encoded when set, else value.
    String[] parts = (oid.isEmpty() ? value : oid).split("\\.");
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (int i = 1; i < parts.length; i++) {
      BigInteger n = new BigInteger(parts[i]);
      if (i == 1) {
        // The first two arcs join as the first times 40 plus the second, so 1.2 becomes 42.
        n = n.add(BigInteger.valueOf(Long.parseLong(parts[0]) * 40));
      }
      // The number of 7-bit groups, never under one so that 0 still writes a byte: 840 has 10
      // bits, which makes 2 groups, 0x86 0x48.
      int groups = Math.max(1, (n.bitLength() + 6) / 7);
      for (int g = groups - 1; g >= 0; g--) {
        content.write(n.shiftRight(7 * g).intValue() & 0x7F | (g > 0 ? 0x80 : 0));
      }
    }
    CodecBuffer b = new CodecBuffer();
    b.write(content.toByteArray());
    b.wrap(6);
    out.write(b.toByteArray());
  }
}
