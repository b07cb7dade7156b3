package RalviVio;

import java.io.ByteArrayOutputStream;

/**
 * DER output: bytes written in order, and wrap, which puts what was written inside one element
 * of the tag (tag, definite length, content).
 */
public class CodecBuffer {
  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public void write(byte[] data) {
    bytes.write(data, 0, data.length);
  }

  public void append(byte[] data) {
    write(data);
  }

  /** Makes what was written the content of an element of the tag. */
  public void wrap(int tag) {
    byte[] content = bytes.toByteArray();
    bytes = new ByteArrayOutputStream();
    bytes.write(tag);
    int n = content.length;
    if (n < 0x80) {
      bytes.write(n);
    } else {
      int count = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
      bytes.write(0x80 | count);
      for (int i = count - 1; i >= 0; i--) {
        bytes.write(n >>> (8 * i));
      }
    }
    write(content);
  }

  public byte[] toByteArray() {
    return bytes.toByteArray();
  }

  public byte[] toBytes() {
    return toByteArray();
  }
}
