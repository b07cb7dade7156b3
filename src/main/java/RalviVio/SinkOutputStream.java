/*
 * Adapts an OutputSink to the OutputStream API, sending each single-byte and ranged write straight
 * to the sink.
 */
package RalviVio;

import java.io.IOException;
import java.io.OutputStream;

class SinkOutputStream extends OutputStream {
    private OutputSink sink = null;


    SinkOutputStream(OutputSink sink) {
        this.sink = sink;
    }

    @Override
    public void write(int b) throws IOException {
        sink.write(b);
    }

    @Override
    public void write(byte[] b, int offset, int length) {
        sink.write(b, offset, length);
    }
}
