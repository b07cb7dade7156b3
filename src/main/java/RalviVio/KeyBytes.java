package RalviVio;

/**
 * The bytes of a secret key.
 */
public class KeyBytes {
  private byte[] bytes = new byte[0];

  public byte[] get() {
    return bytes;
  }

  public void set(byte[] value) {
    bytes = value == null ? new byte[0] : value.clone();
  }

  public void clear() {
    bytes = new byte[0];
  }

  public int length() {
    return bytes.length;
  }
}
