package RalviVio;

import java.util.Arrays;

/**
 * Reads the INTEGERs of DER data in order, looking inside the structures that hold them.
 */
public class DerReader {
  private final byte[] data;
  private int pos;

  public DerReader(byte[] data) {
    this.data = data;
  }

  /** The content bytes of the next INTEGER. */
  public byte[] readIntegerBytes() {
    while (pos < data.length) {
      int tag = data[pos] & 255;
      AsnElement e = new AsnElement();
      e.decode(data, pos);
      if (!e.decoded) {
        break;
      }
      int content = pos + e.offset;
      if (tag == 2) {
        pos = content + e.length;
        return Arrays.copyOfRange(data, content, content + e.length);
      }
      pos = (tag & 0x20) != 0 ? content : content + e.length;
    }
    throw new AuthException(280, "The data holds no further integer.");
  }
}
