package RalviVio;

// IDEA block cipher (64-bit block, 128-bit key).
// Implements the International Data Encryption Algorithm with 8 rounds and a 52-element subkey array.
public class IdeaCipher extends CipherBase
{
    // Reads a 16-bit big-endian short from the byte array at the given offset.
    private static short readShort(byte[] data, int offset)
    {
        return (short)((data[offset] << 8) & 0xFF00 | (data[offset+1] & 0xFF));
    }

    // Writes a 16-bit big-endian short into the byte array at the given offset.
    private static void writeShort(short value, byte[] data, int offset)
    {
        data[offset]   = (byte)(value >>> 8);
        data[offset+1] = (byte)(value);
    }

    // Expands the key into 16-bit subkeys. The first subkeys are read directly from the key;
    // each later one is built from two earlier subkeys, which amounts to rotating the
    // 128-bit key left by 25 bits after every group of 8 subkeys.
    static void expandKey(byte[] key, short[] subkeys)
    {
        for (int i = 0; i < subkeys.length; i++)
        {
            if (i < key.length / 2)
            {
                subkeys[i] = readShort(key, i*2);
            }
            else
            {
                subkeys[i] = (short)(
                            ((subkeys[(i+1) % 8 != 0 ? i-7 : i-15] & 0xFFFF) << 9) |
                            ((subkeys[(i+2) % 8 <  2 ? i-14: i-6]  & 0xFFFF) >>> 7) & 0xFFFF);
            }
        }
    }

    // Computes the decryption subkeys from the key using multiplicative inverses modulo 65537
    // and additive inverses modulo 65536 of the encryption subkeys.
    static void computeDecryptKey(byte[] key, short[] decKeys)
    {
        short[] encKeys = new short[52];
        expandKey(key, encKeys);
        int i = 0;
        decKeys[48] = mulInverse(encKeys[i++]);
        decKeys[49] = (short)(-encKeys[i++] & 0xFFFF);
        decKeys[50] = (short)(-encKeys[i++] & 0xFFFF);
        decKeys[51] = mulInverse(encKeys[i++]);

        for (int r = 42; r>=0; r-=6)
        {
            decKeys[r+4] = encKeys[i++];
            decKeys[r+5] = encKeys[i++];
            decKeys[r  ] = mulInverse(encKeys[i++]);
            if (r > 0)
            {
                decKeys[r+2] = (short)(-encKeys[i++] & 0xFFFF);
                decKeys[r+1] = (short)(-encKeys[i++] & 0xFFFF);
            }
            else
            {
                decKeys[1] = (short)(-encKeys[i++] & 0xFFFF);
                decKeys[2] = (short)(-encKeys[i++] & 0xFFFF);
            }
            decKeys[r+3] = mulInverse(encKeys[i++]);
        }
    }

    // Encrypts or decrypts one 8-byte block in place using the 8-round IDEA cipher network
    // with the provided 52-element subkey array
    static void cipherBlock(byte[] in, short[] keys)
    {
        short x1 = readShort(in, 0);
        short x2 = readShort(in, 2);
        short x3 = readShort(in, 4);
        short x4 = readShort(in, 6);

        int p = 0;

        for (int r = 8; r > 0; r--)
        {
            short y1 = mulModIdea(x1, keys[p++]);
            short y2 = (short)((x2 + keys[p++]) & 0xFFFF);
            short y3 = (short)((x3 + keys[p++]) & 0xFFFF);
            short y4 = mulModIdea(x4, keys[p++]);

            short t1 = mulModIdea((short)(y1 ^ y3), keys[p++]);
            short t2 = mulModIdea((short)((t1 + (y2 ^ y4)) & 0xFFFF), keys[p++]);
            short t3 = (short)((t2 + t1) & 0xFFFF);

            x1 = (short)(y1 ^ t2);
            x4 = (short)(y4 ^ t3);
            short swapped = (short)(t3 ^ y2);
            x2 = (short)(y3 ^ t2);
            x3 = swapped;
        }

        writeShort(mulModIdea(x1, keys[p++]), in, 0);
        writeShort((short)((x3 + keys[p++]) & 0xFFFF), in, 2);
        writeShort((short)((x2 + keys[p++]) & 0xFFFF), in, 4);
        writeShort(mulModIdea(x4, keys[p]), in, 6);
    }

    // Multiplies modulo 65537, with the value 0 standing for 65536.
    private static short mulModIdea(short v1, short v2)
    {
        short a = (short)(((v1 & 0xFFFF) -1) & 0xFFFF);
        short b = (short)(((v2 & 0xFFFF) -1) & 0xFFFF);
        int p = ((a & 0xFFFF)*(b & 0xFFFF)) + (a & 0xFFFF) + (b & 0xFFFF) +1;
        short lo = (short)(p & 0xFFFF);
        short hi = (short)((p >>> 16) & 0xFFFF);
        return (short)(((lo & 0xFFFF) - (hi & 0xFFFF) + ((lo & 0xFFFF) <= (hi & 0xFFFF) ? 1 : 0)) & 0xFFFF);
    }

    // Computes the multiplicative inverse modulo 65537 with the extended Euclidean algorithm.
    private static short mulInverse(short key)
    {
        int dividend = 65537;
        int divisor = key & 0xFFFF;
        int prevCoeff = 0;
        int coeff = 1;
        if (divisor <= 1) return key;

        for (;;)
        {
            int remainder = dividend % divisor;
            int quotient = dividend / divisor;
            if (remainder == 0)
            {
                if (coeff < 0) coeff += 65537;
                return (short)(coeff & 0xFFFF);
            }
            dividend = divisor;
            divisor = remainder;
            int saved = coeff;
            coeff = prevCoeff - quotient * coeff;
            prevCoeff = saved;
        }
    }
}
