package RalviVio;

import java.util.zip.Adler32;
import java.util.zip.Deflater;

/**
 * The data written, deflated (by the JDK's Deflater) and followed by its Adler-32 checksum, as
 * the body of a zlib stream.
 */
class DeflateBuffer {
  private final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();

  void write(byte[] b, int off, int len) {
    data.write(b, off, len);
  }

  byte[] toByteArray() {
    byte[] input = data.toByteArray();
    Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    deflater.setInput(input);
    deflater.finish();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    while (!deflater.finished()) {
      out.write(chunk, 0, deflater.deflate(chunk));
    }
    deflater.end();
    Adler32 adler = new Adler32();
    adler.update(input);
    long sum = adler.getValue();
    out.write((int) (sum >>> 24));
    out.write((int) (sum >>> 16));
    out.write((int) (sum >>> 8));
    out.write((int) sum);
    return out.toByteArray();
  }
}
