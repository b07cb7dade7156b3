package RalviVio;

import java.io.IOException;

/**
 * Where encoded packets go.
 */
public interface PacketSink {
  void write(byte[] packet) throws IOException;
}
