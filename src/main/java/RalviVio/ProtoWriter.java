package RalviVio;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The tags and ints of a message payload (big-endian ints): written one after another, or read
 * back in order from a payload.
 */
class ProtoWriter {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteBuffer in;

  ProtoWriter() {
    this(new byte[0]);
  }

  ProtoWriter(byte[] payload) {
    in = ByteBuffer.wrap(payload);
  }

  void writeTag(int tag) {
    writeInt(tag);
  }

  void writeInt(int value) {
    out.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
  }

  byte[] toByteArray() {
    return out.toByteArray();
  }

  int available() {
    return in.remaining();
  }

  int readTag() {
    return in.getInt();
  }

  int readInt() {
    return in.getInt();
  }
}
