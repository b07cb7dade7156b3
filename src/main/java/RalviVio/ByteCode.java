package RalviVio;

/**
 * A code of one byte.
 */
class ByteCode {
  protected final byte code;

  protected ByteCode(byte code) {
    this.code = code;
  }
}
