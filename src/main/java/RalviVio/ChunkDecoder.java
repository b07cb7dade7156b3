package RalviVio;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Decodes UTF-8 that arrives in pieces: a character split between two pieces is kept until its
 * last byte comes.
 */
public class ChunkDecoder {
  private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
  private ByteBuffer pending = ByteBuffer.allocate(0);
  private final StringBuilder text = new StringBuilder();

  public void write(byte[] data) {
    ByteBuffer in = ByteBuffer.allocate(pending.remaining() + data.length);
    in.put(pending).put(data).flip();
    CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
    decoder.decode(in, out, false);
    out.flip();
    text.append(out);
    pending = in.slice();
  }

  /** The text decoded since the last call. */
  public String readText() {
    String t = text.toString();
    text.setLength(0);
    return t;
  }
}
