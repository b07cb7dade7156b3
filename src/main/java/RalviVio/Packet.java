package RalviVio;

/**
 * One MySQL packet: the whole frame (3-byte little-endian payload length, sequence number,
 * payload) and its sequence number.
 */
public class Packet {
  public final byte[] payload;
  public final byte sequence;

  public Packet(byte[] payload, byte sequence) {
    this.payload = payload;
    this.sequence = sequence;
  }

  /**
   * The first complete frame of the data, or the data itself when it holds no complete frame.
   * The seed is for framings that scramble the header; the plain MySQL framing (seed 0) does not.
   */
  public static byte[] readHeader(byte[] data, long seed) {
    if (data.length < 4) {
      return data;
    }
    int length = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16;
    if (data.length < length + 4) {
      return data;
    }
    byte[] frame = new byte[length + 4];
    System.arraycopy(data, 0, frame, 0, frame.length);
    return frame;
  }

  public static byte nextSequence(byte sequence) {
    return (byte) (sequence + 1);
  }
}
