package RalviVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Either assembles packets from the bytes a session receives (through the session's TLS channel
 * once it is on), or reads the fields of one packet in order.
 */
public class PacketReader {
  private final ResponseChannel channel;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private byte[] data;
  private int position;
  private long scrambleSeed;

  public PacketReader(ResponseChannel channel) {
    this.channel = channel;
  }

  public PacketReader(byte[] data) {
    this.channel = null;
    this.data = data;
  }

  public void setScrambleSeed(long seed) {
    this.scrambleSeed = seed;
  }

  /**
   * @throws ApiException when the TLS channel cannot read the bytes
   */
  public synchronized void append(byte[] bytes, int offset, int length) {
    if (channel != null && channel.getState() != ChannelState.IDLE_STATE) {
      try {
        bytes = channel.unwrap(bytes, offset, length);
      } catch (IOException e) {
        throw new ApiException(e);
      }
      offset = 0;
      length = bytes.length;
    }
    pending.write(bytes, offset, length);
  }

  /**
   * The next complete packet, or null until its bytes have all arrived; a payload split over
   * frames of 0xFFFFFF bytes comes back joined.
   */
  public synchronized Packet next() {
    byte[] buffer = pending.toByteArray();
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    int at = 0;
    while (true) {
      byte[] frame = Packet.readHeader(java.util.Arrays.copyOfRange(buffer, at, buffer.length), scrambleSeed);
      if (frame.length < 4 || frame.length != ((frame[0] & 0xFF) | (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) << 16) + 4) {
        return null;
      }
      joined.write(frame, joined.size() == 0 ? 0 : 4, joined.size() == 0 ? frame.length : frame.length - 4);
      at += frame.length;
      if (frame.length - 4 < 0xFFFFFF) {
        pending.reset();
        pending.write(buffer, at, buffer.length - at);
        return new Packet(joined.toByteArray(), frame[3]);
      }
    }
  }

  private void need(int n) throws IOException {
    if (position + n > data.length) {
      throw new IOException("The packet ends before its data.");
    }
  }

  public boolean hasMoreData() {
    return position < data.length;
  }

  /**
   * The 3-byte payload length of the frame.
   */
  public int readHeader() throws IOException {
    need(3);
    position += 3;
    return (data[position - 3] & 0xFF) | (data[position - 2] & 0xFF) << 8 | (data[position - 1] & 0xFF) << 16;
  }

  public int readByte() throws IOException {
    need(1);
    return data[position++] & 0xFF;
  }

  public int readShort() throws IOException {
    return readByte() | readByte() << 8;
  }

  public int readInt() throws IOException {
    return readShort() | readShort() << 16;
  }

  public long readLong() throws IOException {
    return (readInt() & 0xFFFFFFFFL) | ((long) readInt()) << 32;
  }

  public byte[] readBytes(int n) throws IOException {
    need(n);
    position += n;
    return java.util.Arrays.copyOfRange(data, position - n, position);
  }
}
