package RalviVio;

import java.util.Arrays;

/**
 * A DER/BER element (tag, length, content) decoded from bytes: offset is the length of its
 * header (where its content starts, from its first byte), length the length of its content, and
 * decoded/valid tell that it was read whole. The content hook (parseContent) reads the content;
 * this one skips it. An element keeps its encoding, which encode writes back unless a subclass
 * encodes its parts. A tag of -1 takes any element.
 */
public class AsnElement {
  int tag = -1;
  int offset;
  int length;
  boolean indefiniteLength;
  boolean decoded;
  boolean valid;
  protected int start;
  protected byte[] encoding;
  private boolean present = true;
  private boolean required = true;

  public int decode(byte[] bytes, int pos) {
    decoded = valid = false;
    if (byteAt(bytes, pos) < 0 || tag >= 0 && byteAt(bytes, pos) != tag) {
      return pos;
    }
    start = pos;
    int p = pos + 1;
    int l = byteAt(bytes, p++);
    indefiniteLength = l == 0x80;
    if (l > 0x80) {
      int count = l & 0x7F;
      l = 0;
      for (int i = 0; i < count; i++) {
        l = l << 8 | byteAt(bytes, p++);
      }
    }
    if (l < 0 || !indefiniteLength && p + l > bytes.length) {
      return pos;
    }
    offset = p - pos;
    length = indefiniteLength ? 0 : l;
    int end = parseContent(bytes, p);
    if (decoded) {
      encoding = Arrays.copyOfRange(bytes, pos, end);
    }
    return end;
  }

  /** Reads the content that starts at pos; gives the position after the element. */
  protected int parseContent(byte[] bytes, int pos) {
    return parseEnd(bytes, indefiniteLength ? skipElements(bytes, pos) : pos);
  }

  /** Ends the element at pos: after its 00 00 end marker, or where its length says. */
  protected int parseEnd(byte[] bytes, int pos) {
    if (indefiniteLength) {
      if (byteAt(bytes, pos) != 0 || byteAt(bytes, pos + 1) != 0) {
        return pos;
      }
      length = pos - start - offset;
      pos += 2;
    } else {
      pos = start + offset + length;
    }
    decoded = valid = true;
    return pos;
  }

  /** Skips the elements from pos to the 00 00 end marker of an indefinite length. */
  static int skipElements(byte[] bytes, int pos) {
    while (pos + 1 < bytes.length && (bytes[pos] != 0 || bytes[pos + 1] != 0)) {
      AsnElement e = new AsnElement();
      int next = e.decode(bytes, pos);
      if (!e.decoded) {
        return pos;
      }
      pos = next;
    }
    return pos;
  }

  /** The byte at the position, or -1 past the end. */
  protected int byteAt(byte[] bytes, int i) {
    return i >= 0 && i < bytes.length ? bytes[i] & 255 : -1;
  }

  public int peekTag(byte[] bytes, int i) {
    return byteAt(bytes, i);
  }

  public boolean isPresent() {
    return present;
  }

  public void setPresent(boolean value) {
    present = value;
  }

  public void setRequired(boolean value) {
    required = value;
  }

  /** Completes the element after its content was read. */
  public void finishDecode() {
  }

  public void encode(CodecBuffer out) {
    if (encoding == null) {
      throw new EncodingException("Nothing was decoded to encode.");
    }
    out.write(encoding);
  }

  public void encode(AsnOutput out) {
    encode((CodecBuffer) out);
  }
}
