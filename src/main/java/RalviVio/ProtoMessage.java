package RalviVio;

import java.nio.ByteBuffer;

/**
 * A message of a payload format, its flags and its payload, encoded as the format (one byte), the
 * flags and the payload length (big-endian ints), then the payload.
 */
class ProtoMessage {
  private int format;
  private int flags;
  private byte[] payload = new byte[0];

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setFormat(int format) {
    this.format = format;
  }

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public byte[] encode() {
    return ByteBuffer.allocate(9 + payload.length).put((byte) format).putInt(flags).putInt(payload.length).put(payload)
        .array();
  }

  public void decode(byte[] bytes) {
    ByteBuffer in = ByteBuffer.wrap(bytes);
    format = in.get() & 255;
    flags = in.getInt();
    payload = new byte[in.getInt()];
    in.get(payload);
  }
}
