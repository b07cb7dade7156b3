package RalviVio;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class reads bits from an input buffer.
 */
class BitInputBuffer {
    public BitInputBuffer() {
    }

    /**
     * Bytes read from the source that are not yet consumed; 64 * 1024 bytes large.
     */
    byte[] buffer = new byte[65536];

    /**
     * The current bit position.  Bit 0 is the least significant bit of buffer[0].
     */
    int bitPos = 0;

    /**
     * The number of bytes in  buffer.
     */
    int byteCount = 0;

    /**
     * Compacts the buffer, then reads from 'source' into the free space with a single read call.
     *
     * @return The number of bytes read, or the read result if it was not positive.
     * @throws IOException Error reading from the source.
     */
    public int fillFrom(InputStream source)
        throws IOException {
        compact();
        // At most buffer.length - byteCount - 2 bytes are requested, so the last two slots are
        // never filled and readBits can take its three bytes at the last filled one. A result of
        // -1 or 0 leaves byteCount unchanged.
        int floatBuffer = source.read(buffer, byteCount, buffer.length - byteCount - 2);
        if (floatBuffer <= 0) {
            return floatBuffer;
        }

        byteCount += floatBuffer;
        return floatBuffer;
    }

    /**
     * Drops the fully consumed bytes so that the bit position is below 8.
     */
    public void compact() {
        // For example, a bitPos of 19 drops 2 bytes and leaves a bitPos of 3.
        int vectorPos = bitPos / 8;
        byteCount -= vectorPos;
        System.arraycopy(buffer, vectorPos, buffer, 0, byteCount);
        bitPos %= 8;
    }

    /**
     * Indicates whether the bit position has reached the end of the last whole multiple of the given byte count.
     */
    public boolean hasBits(int bytes) {
        // Subtraction binds tighter than the shift. With byteCount 10 and bytes 4, this gives (10
        // - 2) << 3 = 64 bits.
        int noAvailableBits = byteCount - byteCount % bytes << 3;
        return bitPos >= noAvailableBits;
    }

    /**
     * Gets the number of bits that are available in this buffer.
     *
     * @return the defined amount of bits available in the buffer.
     */
    public int getAvailableBits() {
        // Equals byteCount * 8 - bitPos. For example, byteCount 5 and bitPos 11 give 29.
        return (byteCount - bitPos / 8) * 8 - bitPos % 8;
    }

    /**
     * Reads the given number of bits, least significant first, and advances the bit position.
     *
     * @param numBits the number of requested bits.
     * @return the bits read.
     */
    public int readBits(int numBits) {
        int bytePos = bitPos / 8;
        // Three bytes are combined, so a read yields 24 - bitPos % 8 valid bits: at least 17, at
        // most 24. The bytes are read even past byteCount, so callers check getAvailableBits
        // before reading.
        int bits = (((((int) buffer[bytePos]) & 0xff)
            | ((((int) buffer[bytePos + 1]) & 0xff) << 8)
            | ((((int) buffer[bytePos + 2]) & 0xff) << 16))
            >> bitPos % 8) & ~(0xffffffff << numBits);
        // The position advances even if the bits lay past the filled bytes.
        bitPos += numBits;

        return bits;
    }

    /**
     * Rounds the bit position up to a multiple of size bytes.
     */
    public void alignBits(int size) {
        // With size 1, a bitPos of 11 becomes 16, while 16 and 0 stay unchanged.
        bitPos = (bitPos - 1 + 8 * size) - (bitPos - 1 + 8 * size) % (8 * size);
    }
}
