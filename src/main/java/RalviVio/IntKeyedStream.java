package RalviVio;

class IntKeyedStream extends CryptoBase
{
	private int[] keyWords;

	IntKeyedStream(byte[] key, byte[] input, int offset, int length)
	{
		super(input, 8, 8, offset, length);

		if( mode != 4 && mode != 3 )
		{
			Xtea.loadKey(key, keyWords = new int[4]);
		}
		else
		{
			Xtea.loadKey(key, keyWords = new int[4]);
		}

		// Set after super() returns, so every instance pads its input and uses an IV regardless of
		// mode.
		usePadding = true;
		useIv = true;
	}

	@Override
	protected void transform() throws Exception
	{
		// Modes 3 and 4 use the inverse block transform.
		if( mode != 4 && mode != 3 )
		{
			Xtea.encipher(block, keyWords, 32);
		}
		else
		{
			Xtea.decipher(block, keyWords, 32);
		}
	}
}
