/*
 * Wraps an OutputStream as a FilterOutput that writes a two-byte zlib header to the sink, feeds
 * every written range to the parent and then into a DeflateBuffer, and writes the buffered result
 * on finish.
 */
package RalviVio;

import java.io.IOException;
import java.io.OutputStream;

public class ZlibOutputStream extends FilterOutput {
    private static byte[] HEADER_BYTES = new byte[] {
            (byte) 0x78, (byte) 0x9c // ZLIB median compression header
    };

    private DeflateBuffer deflater = new DeflateBuffer();

    public ZlibOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final byte[] input, final int beginning, final int length) throws IOException {
        super.write(input, beginning, length);
        deflater.write(input, beginning, length);
    }

    @Override
    protected void writeHeader() throws IOException {
        sink.write(HEADER_BYTES, 0, HEADER_BYTES.length);
    }

    @Override
    protected void finish() throws IOException {
        // Emits all bytes the deflater gathered.
        byte[] result = deflater.toByteArray();
        sink.write(result, 0, result.length);
    }
}
