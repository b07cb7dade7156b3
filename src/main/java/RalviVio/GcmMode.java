/*
 * Implements authenticated counter-mode encryption over a shared GcmState whose phase field drives
 * it: 0 collects the IV, 1 hashes additional data, and 2 encrypts or decrypts. Calls must run
 * updateIv any number of times, then updateAad, whose first call derives the counter block, then
 * processData, then finish, which writes the tag and returns to phase 0. init needs roundKeys and
 * rounds already set, because it encrypts a zero block to build the tables that multiplyBlock uses
 * for every hash step.
 */
package RalviVio;

public class GcmMode extends AbstractCipher
{
    public static final int STATE_HEADER = 0;
    public static final int STATE_BODY = 1;
    public static final int STATE_TAG = 2;
    private static final long[] REDUCTION_TABLE = { 0x0, 0x1c20L, 0x3840L, 0x2460L, 0x7080L, 0x6ca0L, 0x48c0L, 0x54e0L, 0xe100L, 0xfd20L, 0xd940L, 0xc560L, 0x9180L, 0x8da0L, 0xa9c0L, 0xb5e0L, };

    /**
     * Resets every per-message field but keeps roundKeys and rounds; a negative blocksLeft passes
     * advanceCounter's check, which refuses only at exactly 0.
     */
    static void init(final GcmState state) {
        state.hash = new byte[16];
        state.counter = new byte[16];
        state.initialCounter = new byte[16];
        state.buffer = new byte[16];
        state.position = 0;
        state.phase = 0;
        state.directCounter = true;
        state.headerBits = 0L;
        state.dataBits = 0L;
        state.tableLow = new long[16];
        state.tableHigh = new long[16];
        state.attachment = null;
        state.blocksLeft = -1;
        buildTables(state);
    }
    
    // Precomputes the 4-bit multiplication tables for the hash subkey E(K, 0).
    private static void buildTables(final GcmState state) {
        final byte[] v = new byte[16];
        AesKeySchedule.encryptBlock(v, state.roundKeys, state.rounds);
        // The subkey is split into 64-bit halves, e1 from bytes 0–7 and e2 from bytes 8–15, each
        // joined from two big-endian 32-bit reads.
        long e1 = readLong(v, 0) << 32 | readLong(v, 1 << 2);
        long e2 = readLong(v, 2 << 2) << 32 | readLong(v, 3 << 2);
        // Entry 8 holds the subkey itself, and the loop derives entries 4, 2 and 1 by repeated
        // multiplication by x, a one-bit right shift across both halves.
        state.tableLow[8] = e2;
        state.tableHigh[8] = e1;
        for (int i = 4; 0 < i; i >>>= 1) {
            // -(e2 & 1) is all ones only when the bit about to be shifted out is set, so the
            // reduction constant is applied only then.
            final long e3 = -(e2 & 1L) & 0xe1000000L;
            e2 = e1 << 63 | e2 >>> 1;
            e1 = e1 >>> 1 ^ e3 << 32;
            state.tableLow[i] = e2;
            state.tableHigh[i] = e1;
        }
        // Entry i + j is entry i XOR entry j for i = 2, 4 and 8, so entry 5 is entry 4 XOR entry
        // 1, and entry 0 stays zero.
        for (int i = 2; i <= 8; i += i) {
            e1 = state.tableLow[i];
            e2 = state.tableHigh[i];
            for (int j = 0; j < i; ++j) {
                state.tableLow[i + j] = e1 ^ state.tableLow[j];
                state.tableHigh[i + j] = e2 ^ state.tableHigh[j];
            }
        }
    }
    
    /**
     * May be called several times in phase 0: bytes are appended to the partial block in buffer,
     * and each completed block is folded into hash.
     */
    public static void updateIv(final GcmState state, byte[] iv) throws InvalidCipherException {
        if (state.phase != 0) {
            throw new InvalidCipherException("Invalid call.");
        }
        if (state.position < 0 || state.position >= 16) {
            throw new InvalidCipherException("Invalid arguments.");
        }
        int pIv = 0;
        if (iv == null) {
            iv = new byte[0];
        }
        // directCounter stays true only while the IV totals at most 12 bytes; a single 12-byte IV
        // gives 12 + 0 and sits in buffer at position 12.
        if (iv.length + state.position > 12) {
            state.directCounter = false;
        }
        int n = 0;
        // Whole 16-byte blocks bypass the buffer only when it is empty. headerBits counts hashed
        // bits for the length block built in updateAad.
        if (state.position == 0) {
            // iv.length & 0xFFFFFFF0 rounds down to a multiple of 16, so for a 20-byte IV this
            // loop hashes bytes 0–15 and the loop below buffers the last 4.
            for (n = 0; n < (iv.length & 0xFFFFFFF0); n += 16) {
                for (int i = 0; i < 16; ++i) {
                    state.hash[i] ^= iv[n + i];
                }
                multiplyBlock(state, state.hash);
                state.headerBits += 128L;
            }
            pIv += n;
        }
        while (n < iv.length) {
            state.buffer[state.position] = iv[pIv++];
            ++state.position;
            if (state.position == 16) {
                for (int j = 0; j < 16; ++j) {
                    state.hash[j] ^= state.buffer[j];
                }
                multiplyBlock(state, state.hash);
                state.position = 0;
                state.headerBits += 128L;
            }
            ++n;
        }
    }
    
    /**
     * The first call after phase 0 turns the buffered input into the counter block and moves to
     * phase 1. From then on, additional data bytes are hashed as header data, and later calls only hash
     * more.
     */
    public static void updateAad(final GcmState state, byte[] aad) throws InvalidCipherException {
        if (state.position > 16 || state.position < 0) {
            throw new InvalidCipherException("Invalid arguments.");
        }
        if (state.phase == 0) {
            if (state.directCounter && state.position == 12) {
                // A 12-byte input is used directly as the initial counter block.
                System.arraycopy(state.buffer, 0, state.counter, 0, 12);
                state.counter[12] = 0;
                state.counter[13] = 0;
                state.counter[14] = 0;
                state.counter[15] = 1;
            }
            else {
                // Any other IV is hashed: first the rest of the partial block, then a length block
                // with bytes 0–7 zero and the IV length in bits in bytes 8–15.
                for (int i = 0; i < state.position; ++i) {
                    state.hash[i] ^= state.buffer[i];
                }
                if (state.position > 0) {
                    // position << 3 turns bytes into bits, so a 20-byte IV adds 128 and then 32,
                    // for 160.
                    state.headerBits += state.position << 3;
                    multiplyBlock(state, state.hash);
                }
                for (int i = 0; i < 8; ++i) {
                    state.buffer[i] = 0;
                }
                writeInt((int)(state.headerBits >>> 32), state.buffer, 8);
                writeInt((int)state.headerBits, state.buffer, 12);
                for (int i = 0; i < 16; ++i) {
                    state.hash[i] ^= state.buffer[i];
                }
                multiplyBlock(state, state.hash);
                System.arraycopy(state.hash, 0, state.counter, 0, 16);
                state.hash = new byte[16];
            }
            // initialCounter keeps the counter before any increment, and finish encrypts it for
            // the tag mask.
            System.arraycopy(state.counter, 0, state.initialCounter, 0, 16);
            state.buffer = new byte[16];
            state.position = 0;
            state.headerBits = 0L;
            state.phase = 1;
        }
        if (state.phase != 1 || state.position >= 16) {
            throw new InvalidCipherException("Invalid arguments.");
        }
        if (aad == null) {
            aad = new byte[0];
        }
        int pAad = 0;
        int n = 0;
        if (state.position == 0) {
            for (n = 0; n < (aad.length & 0xFFFFFFF0); n += 16) {
                for (int j = 0; j < 16; ++j) {
                    state.hash[j] ^= aad[n + j];
                }
                multiplyBlock(state, state.hash);
                state.headerBits += 128L;
            }
            pAad += n;
        }
        while (n < aad.length) {
            // Unlike updateIv, bytes are XORed straight into hash, so a partial block needs no
            // separate buffer and is zero-padded implicitly.
            state.hash[state.position] ^= aad[pAad++];
            ++state.position;
            if (state.position == 16) {
                multiplyBlock(state, state.hash);
                state.position = 0;
                state.headerBits += 128L;
            }
            ++n;
        }
    }
    
    public static void processData(final GcmState state, final byte[] input, final byte[] output, final boolean encrypt) throws InvalidCipherException {
        // position may be 16 here, because the byte loop below leaves a completed block
        // unmultiplied until another byte or finish needs it.
        if (state.position > 16 || state.position < 0) {
            throw new InvalidCipherException("Invalid arguments.");
        }
        if (state.phase == 1) {
            // A pending partial additional-data block is multiplied now, and its bits join
            // headerBits for the length block in finish.
            if (state.position > 0) {
                state.headerBits += state.position << 3;
                multiplyBlock(state, state.hash);
            }
            // The counter advances before the first keystream block, so the initial counter serves
            // only the tag.
            advanceCounter(state);
            System.arraycopy(state.counter, 0, state.buffer, 0, 16);
            AesKeySchedule.encryptBlock(state.buffer, state.roundKeys, state.rounds);
            state.position = 0;
            state.phase = 2;
        }
        if (state.phase != 2) {
            throw new InvalidCipherException("Invalid arguments.");
        }
        byte[] tmpIn = input;
        int pInput = 0;
        int pOutput = 0;
        if (tmpIn == null) {
            tmpIn = new byte[0];
        }
        int n = 0;
        // Whole blocks are taken in bulk only when no keystream bytes remain from an earlier call.
        if (state.position == 0) {
            if (encrypt) {
                for (n = 0; n < (tmpIn.length & 0xFFFFFFF0); n += 16) {
                    for (int i = 0; i < 16; ++i) {
                        output[pOutput++] = (byte)((tmpIn[pInput + i] & 0xFF) ^ state.buffer[i]);
                        state.hash[i] ^= output[pInput + i];
                    }
                    state.dataBits += 128L;
                    multiplyBlock(state, state.hash);
                    advanceCounter(state);
                    System.arraycopy(state.counter, 0, state.buffer, 0, 16);
                    AesKeySchedule.encryptBlock(state.buffer, state.roundKeys, state.rounds);
                    pInput += 16;
                }
            }
            else {
                // Decryption reads ciphertext from output and writes plaintext into input.
                for (n = 0; n < (tmpIn.length & 0xFFFFFFF0); n += 16) {
                    for (int i = 0; i < 16; ++i) {
                        state.hash[i] ^= output[pInput + i];
                        tmpIn[pOutput++] = (byte)((output[pInput + i] & 0xFF) ^ state.buffer[i]);
                    }
                    state.dataBits += 128L;
                    multiplyBlock(state, state.hash);
                    advanceCounter(state);
                    System.arraycopy(state.counter, 0, state.buffer, 0, 16);
                    AesKeySchedule.encryptBlock(state.buffer, state.roundKeys, state.rounds);
                    pInput += 16;
                }
            }
        }
        // Remaining bytes use the keystream one at a time, and a new keystream block is made only
        // when another byte needs it.
        int i = n;
        while (i < tmpIn.length) {
            if (state.position == 16) {
                state.dataBits += 128L;
                multiplyBlock(state, state.hash);
                advanceCounter(state);
                System.arraycopy(state.counter, 0, state.buffer, 0, 16);
                AesKeySchedule.encryptBlock(state.buffer, state.roundKeys, state.rounds);
                state.position = 0;
            }
            final byte cipherByte;
            if (encrypt) {
                output[i] = (byte)(tmpIn[i] ^ state.buffer[state.position]);
                cipherByte = output[i];
            }
            else {
                cipherByte = output[i];
                tmpIn[i] = (byte)(output[i] ^ state.buffer[state.position]);
            }
            // cipherByte is ciphertext in both directions, so encryption and decryption build the
            // same hash.
            state.hash[state.position++] ^= cipherByte;
            ++i;
        }
    }
    
    public static void finish(final GcmState state, final byte[] tag) throws InvalidCipherException {
        if (state.position > 16 || state.position < 0) {
            throw new InvalidCipherException("Invalid arguments.");
        }
        if (state.phase != 2) {
            throw new InvalidCipherException("Invalid arguments.");
        }
        // This also multiplies a full block that processData left at position 16.
        if (state.position > 0) {
            state.dataBits += state.position << 3;
            multiplyBlock(state, state.hash);
        }
        // Length block: header bits go in bytes 0–7 and data bits in bytes 8–15, so 20 bytes of
        // additional data and 5 of data give 160 and 40.
        writeInt((int)(state.headerBits >>> 32), state.buffer, 0);
        writeInt((int)state.headerBits, state.buffer, 4);
        writeInt((int)(state.dataBits >>> 32), state.buffer, 8);
        writeInt((int)state.dataBits, state.buffer, 12);
        for (int i = 0; i < 16; ++i) {
            state.hash[i] ^= state.buffer[i];
        }
        multiplyBlock(state, state.hash);
        // The tag is the hash XOR the encryption of initialCounter.
        System.arraycopy(state.initialCounter, 0, state.buffer, 0, 16);
        AesKeySchedule.encryptBlock(state.buffer, state.roundKeys, state.rounds);
        // A tag array shorter than 16 bytes gets that many leading bytes; bytes past 16 are left
        // untouched.
        for (int i = 0; i < 16 && i < tag.length; ++i) {
            tag[i] = (byte)(state.buffer[i] ^ state.hash[i]);
        }
        // The next message starts from a clean hash, buffer and bit counts.
        state.hash = new byte[16];
        state.buffer = new byte[16];
        state.position = 0;
        // counter is not reset here, but updateAad rewrites it at the next phase change, while
        // blocksLeft carries over.
        state.directCounter = true;
        state.headerBits = 0L;
        state.dataBits = 0L;
        state.phase = 0;
    }
    
    private static long readLong(final byte[] data, final int offset) {
        // Reads four bytes as an unsigned big-endian value in the low 32 bits; the masks drop the
        // sign extension of each shifted byte.
        return (data[offset] << 24 & 0xFF000000L) | (data[offset + 1] << 16 & 0xFF0000L) | (data[offset + 2] << 8 & 0xFF00L) | (data[offset + 3] & 0xFFL);
    }
    
    private static void writeInt(final int value, final byte[] data, final int offset) {
        data[offset] = (byte)(value >>> 24);
        data[offset + 1] = (byte)(value >>> 16);
        data[offset + 2] = (byte)(value >>> 8);
        data[offset + 3] = (byte)value;
    }
    
    // Multiplies the block by the hash subkey in GF(2^128), in place, using the 4-bit tables.
    private static void multiplyBlock(final GcmState state, final byte[] block) {
        // The block is read from byte 15 down to 0, low nibble then high nibble; z2 holds the
        // product's bytes 0–7 and z0 holds bytes 8–15.
        byte x = (byte)(block[15] & 0xF);
        long z0 = state.tableLow[x];
        long z2 = state.tableHigh[x];
        for (int i = 15; i >= 0; --i) {
            final byte lx = (byte)(block[i] & 0xF);
            final byte hx = (byte)((block[i] & 0xFF) >>> 4);
            // Byte 15's low nibble already seeded z0 and z2 above, so the shift for it is skipped.
            if (i != 15) {
                x = (byte)(z0 & 0xFL);
                // Shifting the 128-bit accumulator right by 4 drops the nibble x, which
                // REDUCTION_TABLE folds back in at the top of the high word.
                final long z3 = z2 << 60 | z0 >>> 4;
                long shifted = z2 >>> 4;
                shifted ^= REDUCTION_TABLE[x] << 48;
                z0 = (z3 ^ state.tableLow[lx]);
                z2 = (shifted ^ state.tableHigh[lx]);
            }
            x = (byte)(z0 & 0xFL);
            long low = z2 << 60 | z0 >>> 4;
            long high = z2 >>> 4;
            high ^= REDUCTION_TABLE[x] << 48;
            low ^= state.tableLow[hx];
            high ^= state.tableHigh[hx];
            z0 = low;
            z2 = high;
        }
        writeInt((int)(z2 >>> 32), block, 0);
        writeInt((int)z2, block, 4);
        writeInt((int)(z0 >>> 32), block, 8);
        writeInt((int)z0, block, 12);
    }
    
    // Increments the last four bytes of the counter block, big-endian.
    private static void advanceCounter(final GcmState state) throws InvalidCipherException {
        // Only a blocksLeft of exactly 0 throws, and it does so before the counter changes.
        if (state.blocksLeft != 0) {
            --state.blocksLeft;
            // The empty loop carries and leaves bytes 0–11 alone, so 00 00 00 FF becomes 00 00 01
            // 00 and FF FF FF FF wraps to all zeros.
            for (int i = 15; i >= 12 && (++state.counter[i] & 0xFF) == 0x0; --i) {}
            return;
        }
        throw new InvalidCipherException("Too many blocks.");
    }
}
