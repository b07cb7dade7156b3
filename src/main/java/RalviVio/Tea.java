package RalviVio;

/**
 * 
 * TEA block cipher routines working on 64-bit blocks with a 128-bit key.
 * 
 */

public class Tea extends CipherBase
{

	/**
	 * Each byte is sign-extended when promoted to int, so every shifted term is masked to its own
	 * eight bits. For example, byte 0x80 at offset + 1 gives 0xFF800000 after the shift and
	 * 0x800000 after the mask. Needs offset + 3 < data.length.
	 */
	private static int readBigEndianInt(byte[] data, int offset)
	{
		return
			data[offset] << 24 & ~0xFFFFFF |
			data[offset + 1] << 16 & 0xFF0000 |
			data[offset + 2] << 8 & 0xFF00 |
			data[offset + 3] & 0xFF;
	}

	private static void writeBigEndianInt(int value, byte[] data, int offset)
	{
        data[offset] = (byte)(value >>> 24);
        data[offset + 1] = (byte)(value >>> 16);
        data[offset + 2] = (byte)(value >>> 8);
        data[offset + 3] = (byte)value;
	}

	/**
	 * convert binary key into integer array 
	 * 
	 * @param k binary key of length 16
	 * @param K integer array of length 4 that receives the key
	 * for subsequent use by the coding/decoding routines.
	 */

    static void loadKey(byte[] k, int[] K)
    {
		// k must hold at least 16 bytes; K[0] takes bytes 0 to 3 in big-endian order.
		for (int i = 0; i < 4; i++) K[i] = readBigEndianInt(k, i * 4);
    }

    /**
    * encipher() 64-bit enciphering routine.
    * 
    * @param v 8 bytes to be enciphered in place.
    * @param K 128 bit key as four integers
    * @param N number of rounds
    */
    static void encipher(byte[] v, int[] K, int N)
    {
        int y, z, sum;
        int i;

        y = readBigEndianInt(v, 0);
        z = readBigEndianInt(v, 4);
        sum = 0;
        // Written as a negated literal so it fits an int; all arithmetic wraps modulo 2^32.
        int delta = 0 - 0x61c88647;

        for (i = 0; i < N; i += 1)
        {
            sum += delta;
            // + binds tighter than ^, so this is ((z << 4) + K[0]) ^ (z + sum) ^ ((z >>> 5) +
            // K[1]).
            y += (z << 4) + K[0] ^ z + sum ^ (z >>> 5) + K[1];
            z += (y << 4) + K[2] ^ y + sum ^ (y >>> 5) + K[3];
        }

		writeBigEndianInt(y, v, 0);
		writeBigEndianInt(z, v, 4);        
    }

    /**
    * decipher() 64-bit deciphering routine.
    * 
    * @param v byte array containing 8 bytes of data to transform in place.
    * @param K input key
    * @param N input number of rounds
    */
    static void decipher(byte[] v, int[] K, int N)
    {
        int y, z, sum;
        int i;

		y = readBigEndianInt(v, 0);
		z = readBigEndianInt(v, 4);
        // Starts at delta * N wrapped to 32 bits, the sum encipher ends with; the N == 32 branch
        // is that same value written out.
        sum = N == 32 ? 0 - 0x3910c8e0 : 0 - 0x61c88647 * N;
        int delta = 0 - 0x61c88647;

        for (i = 0; i < N; i += 1)
        {
            // Undoes encipher in reverse order: z before y, and sum is lowered only after both.
            z -= (y << 4) + K[2] ^ y + sum ^ (y >>> 5) + K[3];
            y -= (z << 4) + K[0] ^ z + sum ^ (z >>> 5) + K[1];
            sum -= delta;
        }

		writeBigEndianInt(y, v, 0);
		writeBigEndianInt(z, v, 4);
    }
}
