/*
 * Holds a byte array that is never null: setBytes stores a copy of its input, and null becomes an
 * empty array.
 */
package RalviVio;

/**
 * A run of bytes.
 */
public class BinaryBuffer {
  private byte[] bytes = new byte[0];

  /**
   * Returns the stored array itself, so a caller's changes to it show in the buffer.
   */
  public byte[] getBytes() {
    return bytes;
  }

  public void setBytes(byte[] value) {
    bytes = value == null ? new byte[0] : value.clone();
  }

  public void clear() {
    bytes = new byte[0];
  }

  public int length() {
    return bytes.length;
  }
}
