package RalviVio;

/**
 * The pending output of a deflate stream: bits put least significant first, gathered into bytes
 * that transfer hands out.
 */
class BitOutputBuffer {
  /** The bits put that do not yet fill a byte. */
  int pendingBits;
  private int bitBuffer;
  private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
  private int taken;

  void reset() {
    pendingBits = 0;
    bitBuffer = 0;
    bytes.reset();
    taken = 0;
  }

  /** Whether every finished byte has been handed out. */
  boolean isDone() {
    return taken == bytes.size();
  }

  void putBits(int value, int count) {
    bitBuffer |= (value & ((1 << count) - 1)) << pendingBits;
    pendingBits += count;
    while (pendingBits >= 8) {
      bytes.write(bitBuffer);
      bitBuffer >>>= 8;
      pendingBits -= 8;
    }
  }

  /** Fills the last byte with zero bits. */
  void alignToByte() {
    if (pendingBits > 0) {
      putBits(0, 8 - pendingBits);
    }
  }

  /** Hands out finished bytes; gives how many. */
  int transfer(byte[] b, int off, int len) {
    int n = Math.min(len, bytes.size() - taken);
    System.arraycopy(bytes.toByteArray(), taken, b, off, n);
    taken += n;
    if (isDone()) {
      bytes.reset();
      taken = 0;
    }
    return n;
  }
}
