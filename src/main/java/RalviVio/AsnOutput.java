package RalviVio;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * DER of the ASN.1 structures. Written: writeTag and writeHeader wrap what was written in an
 * element of the tag. Read (made from bytes): the elements in order, entering a SEQUENCE with
 * readSequence; getTag is the tag of the element read last.
 */
public class AsnOutput extends CodecBuffer {
  private byte[] data;
  private int pos;
  private int end;
  private int lastTag = -1;

  public AsnOutput() {
  }

  public AsnOutput(byte[] data) {
    this.data = data;
    this.end = data.length;
  }

  public void writeTag(int tag) {
    wrap(tag);
  }

  public void writeHeader(int tag) {
    wrap(tag);
  }

  /** The next element, read: its tag, and its content is from content for length bytes. */
  private AsnElement next() {
    AsnElement e = new AsnElement();
    e.decode(data, pos);
    if (!e.decoded || pos >= end) {
      throw new AuthException(280, "The DER data ends early or is not valid.");
    }
    lastTag = data[pos] & 255;
    return e;
  }

  /** Enters the SEQUENCE that comes next: what follows is read inside it. */
  public void readSequence() {
    AsnElement e = next();
    pos += e.offset;
    end = pos + e.length;
  }

  /** The content of the next element. */
  public byte[] readValue() {
    AsnElement e = next();
    byte[] value = Arrays.copyOfRange(data, pos + e.offset, pos + e.offset + e.length);
    pos += e.offset + e.length + (e.indefiniteLength ? 2 : 0);
    return value;
  }

  public int readInt() {
    return new BigInteger(readValue()).intValue();
  }

  /** The bits of the next BIT STRING (without its count of unused bits). */
  public byte[] readBitString() {
    byte[] v = readValue();
    return Arrays.copyOfRange(v, 1, v.length);
  }

  public String readOid() {
    AsnObjectId id = new AsnObjectId();
    pos = id.decode(data, pos);
    lastTag = 6;
    return id.oid;
  }

  public void skip() {
    readValue();
  }

  public boolean atEnd() {
    return pos >= end;
  }

  public int getTag() {
    return lastTag;
  }

  public int peekTag() {
    return pos < end ? data[pos] & 255 : -1;
  }
}
