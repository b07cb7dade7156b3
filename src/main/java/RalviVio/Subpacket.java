package RalviVio;

import java.util.Arrays;

/**
 * The body of an OpenPGP signature subpacket: its data, read and written as big-endian numbers
 * and as times (seconds in the data, milliseconds to the caller). toString describes it in text.
 */
public class Subpacket {
  protected TextBuffer text = new TextBuffer();
  private byte[] data = new byte[0];
  private int length;
  private boolean changed;
  private boolean parsed;
  private long parsedTime;

  public void setLength(int len) {
    setLength(len, false);
  }

  /** Sets the length of the data, keeping what fits, or emptying it when clear is set. */
  public void setLength(int len, boolean clear) {
    data = clear ? new byte[len] : Arrays.copyOf(data, len);
    length = len;
    parsed = false;
  }

  public byte[] getData() {
    return data;
  }

  public int getDataLength() {
    return length;
  }

  public void setData(byte[] value, int len) {
    data = Arrays.copyOf(value, len);
    length = len;
    parsed = false;
  }

  public void markChanged() {
    changed = true;
  }

  public boolean isChanged() {
    return changed;
  }

  /** Reads the time the data holds (4 bytes of seconds). */
  public void parse() {
    if (length >= 4) {
      parsedTime = (readInt(4) & 0xFFFFFFFFL) * 1000;
      parsed = true;
    }
  }

  public boolean isParsed() {
    return parsed;
  }

  public long getParsedTime() {
    return parsedTime;
  }

  /** The number of the first bytes of the data. */
  public int readInt(int bytes) {
    int value = 0;
    for (int i = 0; i < bytes && i < length; i++) {
      value = value << 8 | data[i] & 255;
    }
    return value;
  }

  public void writeInt(TextBuffer buf, int value, int bytes) {
    for (int i = bytes - 1; i >= 0; i--) {
      buf.append((byte) (value >>> (8 * i)));
    }
  }

  /** Writes the time (milliseconds) as 4 bytes of seconds. */
  public void writeTime(TextBuffer buf, long time) {
    writeInt(buf, (int) (time / 1000), 4);
  }

  @Override
  public String toString() {
    text.clear();
    text.append("Subpacket: ").append(length).append(" bytes");
    return text.getText();
  }
}
