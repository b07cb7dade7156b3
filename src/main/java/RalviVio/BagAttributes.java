package RalviVio;

/**
 * The optional SET of attributes that follows a bag's value, kept as read.
 */
public class BagAttributes extends AbstractCodec {
  public void setTag(int value) {
    tag = value;
  }

  @Override
  public void encodeTo(CodecBuffer out) {
    if (encoding != null && tag >= 0 && (encoding[0] & 255) != tag) {
      encoding[0] = (byte) tag;
    }
    super.encodeTo(out);
  }
}
