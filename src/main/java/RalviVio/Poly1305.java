package RalviVio;

/**
 *  Poly1305 message authentication code.
 *  <p/>
 *  The Poly1305 algorithm generates a 16-byte authentication tag for a
 *  message using a 32 byte key. Note that only one message can be processed
 *  for a given key.
 *  <p/>
 *  The sender and the receiver of a message must agree upon the key that is
 *  used to authenticate the message. An authentication tag for a message is
 *  computed using the message and the secret key and is sent to the receiver
 *  along with the message.  The receiver computes the authentication tag for
 *  the received message using the same secret key, and if the received and
 *  computed authentication tags match, the message is deemed valid.
 */
public class Poly1305 {
    /**
     * The 16-byte nonce pad.
     */
    private int[] pad;
    /**
     * The 16-byte clamped key, _not_ including the nonce pad.
     */
    private int[] key;
    /**
     * The current accumulator value.
     */
    private int[] accumulator;
    /**
     * Current length of buffered unprocessed data.
     */
    private int bufferLength = 0;
    /**
     * Buffer to hold partial blocks.
     */
    private byte[] buffer;
    /**
     * Holder for our final authentication tag.
     */
    private byte[] mac = new byte[0];

    /**
     * Initialize a new instance of the Poly1305 class.
     */
    public Poly1305() {
        // Four words hold 16 key or pad bytes. The accumulator needs a fifth word for bit 128 and
        // up of the 130-bit value and its carries.
        pad = new int[4];
        key = new int[4];
        accumulator = new int[5];
        buffer = new byte[16];

        reset();
    }

    /**
     * Reset the cipher for another processing pass.
     */
    public void reset() {
        // Key and pad are zeroed as well, so setKey must be called again before the next message.
        bufferLength = 0;

        for (int i = 0; i < 16; i++) {
            buffer[ i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            key[i] = pad[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            accumulator[i] = 0;
        }
        mac = new byte[0];
    }

    public void clear() {
        reset();
    }

    /**
     * Sets the key to be used for the blocks to be processed.
     *
     * @param key subkey 2 x 16-byte
     * @return always 0
     */
    public int setKey(byte[] key) {
        // Read our 32-byte keys LE, 16 byte per key: The first 16 bytes are the actual key and the latter 16 bytes form the nonce.
        readWords(key, 0, 16, this.key);
        // key must hold at least 32 bytes, or readWords reads past its end.
        readWords(key, 16, 16, pad);

        // Clamp key
        clampKey();

        return 0;
    }

    /**
     * Feed data to the MAC.
     *
     * @param src   source buffer
     * @param start offset in src
     * @param len   byte length to process from src[start]
     */
    public void update(byte[] src, int start, int len) {
        absorb( src, start, len, this);
    }

    /**
     * Feed data to the MAC
     *
     * @param src buffer of data
     * @param len length in bytes of data in src
     */
    public void updateBytes(byte[] src, int len) {
        update( src, 0, len);
    }

    /**
     * Produce final tag output.
     */
    public void finish() {
        // produce output
        mac = computeTag(this);
    }

    public byte[] getMac() {
        return mac;
    }

    // region Internal operations

    /**
     * Add data to the stream. This will process as many blocks as possible and buffer the remainder.
     *
     * @param src data source
     * @param start offset in src
     * @param len length of src to process
     * @param ctx Poly1305 context
     */
    private void absorb(byte[] src, int start, int len, Poly1305 ctx) {
        // Null input throws even when len is 0. An empty update otherwise leaves the state
        // untouched.
        if (src == null) {
            throw new ArgumentNullException( "data");
        }

        if (len == 0) {
            return;
        }

        // Example: with 10 bytes buffered and len 20, 6 bytes complete one block and the remaining
        // 14 are buffered below.
        if (ctx.bufferLength > 0) {
            // Complete the buffered partial block first, if enough input is available.
            int need = 16 - ctx.bufferLength;

            if (len < need) {
                System.arraycopy(src, start, ctx.buffer, ctx.bufferLength, len);
                ctx.bufferLength = ctx.bufferLength + len;

                return;
            }

            // Fill out and process a block.
            System.arraycopy(src, start, ctx.buffer, ctx.bufferLength, need);

            // Flag 1 sets the bit at 2^128 for every full 16-byte block.
            processBlocks(ctx.buffer, 16, 0, 1, ctx);
            start = start + need;
            len = len - need;
        }

        int remainder = len % 16;
        int block_bytes = len - remainder;

        if (block_bytes >= 16) {
            processBlocks(src, block_bytes, start, 1, ctx);
            start = start + block_bytes;
        }

        if (remainder > 0) {
            System.arraycopy(src, start, ctx.buffer, 0, remainder);
        }

        // bufferLength is always below 16 after this, which leaves room for the 1 byte appended in
        // computeTag.
        ctx.bufferLength = remainder;
    }

    /**
     * Produce a tag from currently buffered data.
     */
    private byte[] computeTag(Poly1305 ctx) {
        // Process remaining buffered bytes: append a 1 byte and pad with zeros.
        int[] g = new int[5];

        // Only a short final block gets the explicit 1 byte and flag 0, because its marker bit
        // lies inside the 16 bytes instead of at 2^128.
        if (ctx.bufferLength > 0) {
            ctx.buffer[ctx.bufferLength++] = 1;

            for (int i = ctx.bufferLength; i < 16; i++) {
                ctx.buffer[i] = 0;
            }
            processBlocks(ctx.buffer, 16, 0, 0, ctx);
        }

        // Subtract off 2^130 - 5 by computing g = acc - (2^130 - 5) = acc + 5 - 2^130
        long t0, t1, t2, t3;
        g[0] = (int) (t0 = (ctx.accumulator[0] & 0xffffffffL) + 5);
        g[1] = (int) (t1 = (ctx.accumulator[1] & 0xffffffffL) + (t0 >> 32));
        g[2] = (int) (t2 = (ctx.accumulator[2] & 0xffffffffL) + (t1 >> 32));
        g[3] = (int) (t3 = (ctx.accumulator[3] & 0xffffffffL) + (t2 >> 32));
        g[4] = ctx.accumulator[4] + (int) (t3 >> 32);

        // Use g when acc + 5 reaches 2^130 (g[4] >= 4), otherwise keep acc.
        int mask = 0 - (g[4] >> 2);
        // Example: acc = 2^130 - 3 gives acc + 5 = 2^130 + 2, so g[4] = 4, the mask is all ones
        // and the reduced value 2 is kept.
        g[0] &= mask;
        g[1] &= mask;
        g[2] &= mask;
        g[3] &= mask;
        mask = ~mask;
        ctx.accumulator[0] = ctx.accumulator[0] & mask | g[0];
        ctx.accumulator[1] = ctx.accumulator[1] & mask | g[1];
        ctx.accumulator[2] = ctx.accumulator[2] & mask | g[2];
        ctx.accumulator[3] = ctx.accumulator[3] & mask | g[3];

        // Add nonce pad.
        ctx.accumulator[0] = (int) (t0 = (ctx.accumulator[0] & 0xffffffffL) + (ctx.pad[0] & 0xffffffffL));
        ctx.accumulator[1] = (int) (t1 = (ctx.accumulator[1] & 0xffffffffL) + (t0 >> 32)
                + (ctx.pad[1] & 0xffffffffL));
        ctx.accumulator[2] = (int) (t2 = (ctx.accumulator[2] & 0xffffffffL) + (t1 >> 32)
                + (ctx.pad[2] & 0xffffffffL));
        // The carry out of word 3 is dropped, so the tag is (acc + pad) mod 2^128.
        ctx.accumulator[3] = (int) ((ctx.accumulator[3] & 0xffffffffL) + (t2 >> 32)
                + (ctx.pad[3] & 0xffffffffL));

        // Produce little-endian output
        ctx.mac = toBytes(ctx.accumulator);

        // finish changes the buffer and accumulator, so a later update or finish on the same state
        // does not give this message's tag again. reset and setKey come first.
        return ctx.mac;
    }

    /**
     * Convert the accumulator to little-endian byte output.
     *
     * @param ac accumulator
     * @return 16-byte little-endian representation
     */
    private byte[] toBytes(int[] ac) {
        byte[] b = new byte[16];
        int bytei = 0;

        // Only words 0-3 are written, and acc[4] is not part of the tag.
        for (int i = 0; bytei < 16; i++) {
            b[bytei++] = (byte) (ac[i] & 0xff);
            b[bytei++] = (byte) ((ac[i] >> 8) & 0xff);
            b[bytei++] = (byte) ((ac[i] >> 16) & 0xff);
            b[bytei++] = (byte) ((ac[i] >> 24) & 0xff);
        }
        return b;
    }

    /**
     * Read bytes as little-endian 32-bit words.
     *
     * @param input  source bytes
     * @param start  offset in input
     * @param count number of bytes to read
     * @param key   output words
     */
    private void readWords(byte[] input, int start, int count, int[] key) {
        // Each pass consumes four bytes, so count is expected to be a multiple of 4.
        int end = count + start;
        int i = 0;

        while (start < end) {
            key[i++] = (
                    (input[start++] & 0xff)
                            | (input[start++] << 8 & 0xff00)
                            | (input[start++] << 16 & 0xff0000)
                            | (input[start++] << 24 & 0xff000000));
        }
    }

    /**
     * Performs the Poly1305 'clamp' operation on the key r: clears the top 4 bits of each word and the low 2 bits of words 1 to 3.
     */
    private void clampKey() {
        key[0] &= 0x0fffffff;
        key[1] &= 0x0ffffffc;
        key[2] &= 0x0ffffffc;
        key[3] &= 0x0ffffffc;
    }

    /**
     * Runs acc = (acc + block + s_flags * 2^128) * r, partially reduced modulo 2^130 - 5, over
     * whole 16-byte blocks. A tail shorter than 16 bytes is ignored.
     */
    private void processBlocks(byte[] source, int count, int start, int s_flags, Poly1305 ctx) {
        // A product of r1 with a3 lands at 2^128: a3 * (r1/4) * 2^130, which is congruent to 5 *
        // a3 * r1/4. Clamping clears the low 2 bits of r1, so s1 = r1 + r1/4 is exactly that
        // factor.
        long d0, d1, d2, d3;
        long sum0, sum1, sum2, sum3;
        // s1 = r1 + (r1 >> 2)
        int s1 = ctx.key[1] + (ctx.key[1] >> 2);
        int s2 = ctx.key[2] + (ctx.key[2] >> 2);
        int s3 = ctx.key[3] + (ctx.key[3] >> 2);

        while (count >= 16) {
            // Add message to accumulator.
            d0 = (source[ start++] & 0xff) | (source[ start++] << 8 & 0xff00)
                    | (source[ start++] << 16 & 0xff0000)
                    | (source[ start++] << 24 & 0xff000000);

            ctx.accumulator[0] = (int) (sum0 = (ctx.accumulator[0] & 0xffffffffL) + (d0 & 0xffffffffL));

            d1 = (source[ start++] & 0xff) | (source[ start++] << 8 & 0xff00)
                    | (source[ start++] << 16 & 0xff0000)
                    | (source[ start++] << 24 & 0xff000000);

            ctx.accumulator[1] = (int) (sum1 = (ctx.accumulator[1] & 0xffffffffL) + (sum0 >> 32)
                    + (d1 & 0xffffffffL));

            d2 = (source[ start++] & 0xff) | (source[ start++] << 8 & 0xff00)
                    | (source[ start++] << 16 & 0xff0000)
                    | (source[ start++] << 24 & 0xff000000);

            ctx.accumulator[2] = (int) (sum2 = (ctx.accumulator[2] & 0xffffffffL) + (sum1 >> 32)
                    + (d2 & 0xffffffffL));

            d3 = (source[ start++] & 0xff) | (source[ start++] << 8 & 0xff00)
                    | (source[ start++] << 16 & 0xff0000)
                    | (source[ start++] << 24 & 0xff000000);

            ctx.accumulator[3] = (int) (sum3 = (ctx.accumulator[3] & 0xffffffffL) + (sum2 >> 32)
                    + (d3 & 0xffffffffL));

            // Bit 0 of acc[4] is bit 128 of the value, which is where the block flag belongs.
            ctx.accumulator[4] += (s_flags + (int) (sum3 >> 32));

            // Multiply our key by the accumulator.
            d0 = (ctx.accumulator[0] & 0xffffffffL) * ctx.key[0] + (ctx.accumulator[1] & 0xffffffffL) * s3
                    + (ctx.accumulator[2] & 0xffffffffL) * s2 + (ctx.accumulator[3] & 0xffffffffL) * s1;

            d1 = (ctx.accumulator[0] & 0xffffffffL) * ctx.key[1] + (ctx.accumulator[1] & 0xffffffffL) * ctx.key[0]
                    + (ctx.accumulator[2] & 0xffffffffL) * s3 + (ctx.accumulator[3] & 0xffffffffL) * s2
                    + (long) ctx.accumulator[4] * s1;

            d2 = (ctx.accumulator[0] & 0xffffffffL) * ctx.key[2] + (ctx.accumulator[1] & 0xffffffffL) * ctx.key[1]
                    + (ctx.accumulator[2] & 0xffffffffL) * ctx.key[0] + (ctx.accumulator[3] & 0xffffffffL) * s3
                    + (long) ctx.accumulator[4] * s2;

            d3 = (ctx.accumulator[0] & 0xffffffffL) * ctx.key[3] + (ctx.accumulator[1] & 0xffffffffL) * ctx.key[2]
                    + (ctx.accumulator[2] & 0xffffffffL) * ctx.key[1] + (ctx.accumulator[3] & 0xffffffffL) * ctx.key[0]
                    + (long) ctx.accumulator[4] * s3;
            // acc[4] holds only a few low bits here, and key[0] is below 2^28 after clamping, so
            // this product fits in an int.
            ctx.accumulator[4] = ctx.accumulator[4] * ctx.key[0];

            // Propagate carries.
            ctx.accumulator[0] = (int) d0;
            ctx.accumulator[1] = (int) (d1 += d0 >> 32);
            ctx.accumulator[2] = (int) (d2 += d1 >> 32);
            ctx.accumulator[3] = (int) (d3 += d2 >> 32);
            ctx.accumulator[4] = ctx.accumulator[4] + (int) (d3 >> 32);

            // Fold the bits of acc[4] above the low 2 back into the accumulator.
            //
            // The (2¹³⁰-5)-reduction follows the following identity:
            // (ℓ + h·2¹³⁰) mod (2¹³⁰-5) = (ℓ + h·5) mod (2¹³⁰-5)
            // Where ℓ is the low 130 bits of the accumulator and h = acc[4] >> 2.
            //
            // q = (acc[4] >> 2) + (acc[4] & ~3) is 5·h; acc[4] keeps its low 2 bits,
            // q is added to the low word and the carry is rippled upwards.
            int q = (ctx.accumulator[4] >> 2) + (ctx.accumulator[4] & ~3);
            ctx.accumulator[4] = ctx.accumulator[4] & 3;
            ctx.accumulator[0] = ctx.accumulator[0] + q;

            // The sum wrapped past 2^32 exactly when it is unsigned-less than q. This yields that
            // carry as 0 or 1 without a branch.
            q = (ctx.accumulator[0] ^ (ctx.accumulator[0] ^ q | ctx.accumulator[0] - q ^ q)) >>> 31;
            ctx.accumulator[1] = ctx.accumulator[1] + q;

            q = (ctx.accumulator[1] ^ (ctx.accumulator[1] ^ q | ctx.accumulator[1] - q ^ q)) >>> 31;
            ctx.accumulator[2] = ctx.accumulator[2] + q;

            q = (ctx.accumulator[2] ^ (ctx.accumulator[2] ^ q | ctx.accumulator[2] - q ^ q)) >>> 31;
            ctx.accumulator[3] = ctx.accumulator[3] + q;

            q = (ctx.accumulator[3] ^ (ctx.accumulator[3] ^ q | ctx.accumulator[3] - q ^ q)) >>> 31;
            ctx.accumulator[4] = ctx.accumulator[4] + q;

            count = count - 16;
        }
    }

    // endregion
}
