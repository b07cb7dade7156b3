package RalviVio;

class IntKeyedStream extends CryptoBase
{
	private int[] keyWords;

	IntKeyedStream(byte[] key, byte[] input, int offset, int length)
	{
		super(input, 8, 8, offset, length);

		if( mode != 4 && mode != 3 )
		{
			keyWords = BlockCodec.toKeyWords(key);
		}
		else
		{
			keyWords = BlockCodec.toKeyWords(key);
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
			BlockCodec.transformBlock(block, keyWords);
		}
		else
		{
			BlockCodec.inverseTransformBlock(block, keyWords);
		}
	}
}
