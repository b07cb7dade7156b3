/*
 * Declares what an output sink offers: writing primitives, strings, objects and raw byte ranges,
 * plus flushing, marking finished, finishing and closing.
 */
package RalviVio;

import java.io.IOException;

interface OutputWriter {
  void writeInt(int value);
  void writeBoolean(boolean value) throws IOException;
  void writeObject(ObjectValue value) throws IOException, ProtocolException;
  void flushBuffer() throws ProtocolException, IOException;
  void setFinished(boolean value);
  void write(byte[] byteArray, int offset, int length) throws IOException;
  void finish() throws ProtocolException, IOException;
  void close() throws IOException;
  void writeString(String value);
  void writeLong(long value);
}
