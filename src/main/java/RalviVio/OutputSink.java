package RalviVio;

import java.io.IOException;

/**
 * Where a SinkOutputStream writes: single bytes, and runs of bytes.
 */
interface OutputSink {
  void write(int b) throws IOException;

  void write(byte[] b, int offset, int length);
}
