package RalviVio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes a format to the sink: its header before the first data (or at the
 * close, when none came), what the subclass makes of the data, and the end at finish, when the
 * stream is closed.
 */
public abstract class FilterOutput extends OutputStream {
  protected OutputStream sink;
  private boolean started;
  private boolean closed;

  protected FilterOutput(OutputStream out) {
    this.sink = out;
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  /** Writes the header once; the subclass takes the data. */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (!started) {
      started = true;
      writeHeader();
    }
  }

  @Override
  public void flush() throws IOException {
    sink.flush();
  }

  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    if (!started) {
      started = true;
      writeHeader();
    }
    finish();
    sink.close();
  }

  protected void writeHeader() throws IOException {
  }

  protected void finish() throws IOException {
  }
}
