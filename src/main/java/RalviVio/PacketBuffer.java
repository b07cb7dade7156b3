/*
 * Collects written bytes in a growing array and counts how many are in use; toByteArray copies out
 * only those, and reset empties it while keeping the array. Single bytes and whole packets both go
 * through the ranged write.
 */
package RalviVio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Packets gathered in memory until they are sent.
 */
public class PacketBuffer extends OutputStream implements PacketSink {
  private byte[] buffer = new byte[256];
  private int count;

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] array, int start, int len) throws IOException {
    // Grows to double the capacity or to exactly what is needed, whichever is larger: 300 bytes
    // into an empty 256-byte array gives 512.
    if (count + len > buffer.length) {
      buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + len));
    }
    System.arraycopy(array, start, buffer, count, len);
    count += len;
  }

  @Override
  public void write(byte[] packet) throws IOException {
    write(packet, 0, packet.length);
  }

  public int size() {
    return count;
  }

  public byte[] toByteArray() {
    return Arrays.copyOf(buffer, count);
  }

  public void reset() {
    count = 0;
  }
}
