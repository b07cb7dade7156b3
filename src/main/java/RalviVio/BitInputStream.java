package RalviVio;

/**
 * Reads bits least significant first. setInput keeps the unread byte count even, so refills take
 * two bytes except at the last byte.
 */
public class BitInputStream {

  private byte[] buffer;
  private int readPos = 0;
  private int limit = 0;
  private int bitBuffer = 0;
  private int bitCount = 0;

  /**
   * Peeks at the next input bits and returns them.
   * Guaranteed to be able to peek at up to 16 bits.
   */
  public int peekBits(int amount) {
    // Refills once; returns -1 when input cannot supply enough, e.g. 3 buffered bits, one byte
    // left and a request for 12, since 3 + 8 < 12.
    if (bitCount < amount) {
      if (readPos == limit) {
        return -1;
      }
      if (readPos == limit - 1) {
        if (bitCount + 8 < amount) {
          return -1;
        }
        bitBuffer |= (buffer[readPos++] & 255) << bitCount;
        bitCount += 8;
      } else {
        bitBuffer |= ((buffer[readPos++] & 255)
          | (buffer[readPos++] & 255) << 8) << bitCount;
        bitCount += 16;
      }
    }
    // Peeking does not consume; skipBits must follow to advance.
    return bitBuffer & ((1 << amount) - 1);
  }

  /**
   * Skips a number of bits in the input.
   * @param amount The number of bits to skip.
   * @see #readBits(int)
   */
  public void skipBits(int amount) {
    // Unchecked: callers must skip only bits already peeked.
    bitBuffer >>= amount;
    bitCount -= amount;
  }

  /**
   * Reads a number of bits of the input.
   * @param amount The number of bits to read.
   * @return The value read from the input.
   */
  public int readBits(int amount) throws ApiException {
    int result = (peekBits(amount));
    if (result != -1) {
      skipBits(amount);
    }
    return result;
  }

  /**
   * Reads a number of bits in the input.
   * @param amount The number of bits to read.
   * @return The value read from the input.
   */
  public int tryReadBits(int amount) {
    int result = peekBits(amount);
    if (result != -1) {
      skipBits(amount);
    }
    return result;
  }

  /**
   * Returns the number of bits available in the buffer.
   */
  public int getBitCount() {
    return bitCount;
  }

  /**
   * Returns the number of bytes still in the input.
   */
  public int getBytesRemaining() {
    // Whole buffered bytes count too; 10 unread bytes plus 19 buffered bits gives 12.
    return (limit - readPos) + (bitCount >> 3);
  }

  /**
   * Skips bits so that the input is aligned to a byte
   * boundary of its input source.
   */
  public void alignToByte() {
    // Drops the partial byte; e.g. 13 buffered bits become 8.
    bitBuffer >>= (bitCount & 7);
    bitCount &= 0xfff8;
  }

  /**
   * Returns true if the stream is exhausted.
   */
  public boolean isEnd() {
    // Only raw input is checked; bits may still be buffered.
    return readPos == limit;
  }

  /**
   * Reads data from the stream. There is no guarantee the read
   * will read exactly the number of requested bytes.
   * @param buffer The byte buffer.
   * @param offset The offset in the buffer.
   * @param length The number of bytes requested.
   * @return The actual number of bytes data was read into
   * the buffer.
   */
  public int readBytes(byte[] buffer, int offset, int length) {
    int bytesRead = 0;
    // Expects bitCount to be a multiple of 8, as after alignToByte.
    while (bitCount > 0 && length > 0) {
      buffer[offset++] = (byte)bitBuffer;
      bitBuffer >>= 8;
      bitCount -= 8;
      length--;
      bytesRead++;
    }
    if (length == 0) {
      return bytesRead;
    }

    int bytesLeft = limit - readPos;
    if (length > bytesLeft) {
      length = bytesLeft;
    }
    System.arraycopy(this.buffer, readPos, buffer, offset, length);
    readPos += length;
    // If an odd number of bytes remain, one moves into the bit buffer so refills stay paired.
    if (((readPos - limit) & 1) != 0) {
      bitBuffer = (this.buffer[readPos++] & 255);
      bitCount = 8;
    }
    return bytesRead + length;
  }

  /**
   * Sets the input, assumes complete ownership of supplied buffer.
   * The input is marked by startIndex and count.
   * @param buffer The buffer containing input.
   * @param startIndex The start index of input.
   * @param count The number of bytes of input.
   * @throws ApiException when count is
   * invalid.
   */
  public void setInput(byte[] buffer, int startIndex, int count)
    throws ApiException {
    // Unread bytes of the previous block are copied ahead of the new data, so a fresh array
    // replaces the supplied one.
    if (readPos < limit) {
      // add the left over data from the previous block to
      // the new block
      byte[] newBuffer = new byte[count + limit - readPos];
      System.arraycopy(this.buffer, readPos, newBuffer, 0, limit - readPos);
      System.arraycopy(buffer, startIndex, newBuffer, limit - readPos, count);
      buffer = newBuffer;
      startIndex = 0;
      count = buffer.length;
    }

    int end = startIndex + count;
    // check if buffer diffinitions are valid
    if (startIndex < 0 || end > buffer.length || startIndex > end) {
      throw new ApiException(199, "Argument out of range");
    }
    // An odd count moves its first byte into the bit buffer so the rest pairs into 16-bit refills.
    if ((count & 1) != 0) {
      bitBuffer |= (buffer[startIndex++] & 255) << bitCount;
      bitCount += 8;
    }
    this.buffer = buffer;
    this.readPos = startIndex;
    this.limit = end;
  }
}
