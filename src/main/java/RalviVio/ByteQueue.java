package RalviVio;

import java.util.Arrays;

/**
 * A queue of bytes of a fixed room: writes add at the end, reads take from the front.
 */
class ByteQueue {
  private byte[] bytes;
  private int start;
  private int end;

  private ByteQueue(byte[] bytes, int start, int end) {
    this.bytes = bytes;
    this.start = start;
    this.end = end;
  }

  static ByteQueue allocate(int size) {
    return new ByteQueue(new byte[size], 0, 0);
  }

  ByteQueue copy() {
    return new ByteQueue(bytes.clone(), start, end);
  }

  void write(byte[] data) throws BufferException {
    if (end - start + data.length > bytes.length) {
      throw new BufferException("The buffer has room for " + (bytes.length - end + start) + " more bytes, not "
          + data.length + ".");
    }
    if (end + data.length > bytes.length) {
      System.arraycopy(bytes, start, bytes, 0, end - start);
      end -= start;
      start = 0;
    }
    System.arraycopy(data, 0, bytes, end, data.length);
    end += data.length;
  }

  /** Writes the data and then what it is adorned with. */
  void write(byte[] data, byte[] adorn) throws BufferException {
    byte[] both = Arrays.copyOf(data, data.length + adorn.length);
    System.arraycopy(adorn, 0, both, data.length, adorn.length);
    write(both);
  }

  /** Takes bytes from the front into the buffer, as many as it holds or the queue has. */
  void read(byte[] dest) {
    int n = Math.min(dest.length, end - start);
    System.arraycopy(bytes, start, dest, 0, n);
    start += n;
  }

  /** The bytes in the queue. */
  byte[] toByteArray() {
    return Arrays.copyOfRange(bytes, start, end);
  }
}
