/*
 * Connects Tea's block routines to CryptoBase: the constructor loads the key into four int words,
 * and transform enciphers the current block with them, or deciphers it when mode is 3 or 4.
 */
package RalviVio;

class TeaDataCipher extends CryptoBase
{
	private int[] keyWords;

	TeaDataCipher(byte[] key, byte[] iv, int mode, int padding)
	{
		super(iv, 8, 8, mode, padding);

		if( mode != 4 && mode != 3 )
		{
			Tea.loadKey(key, keyWords = new int[4]);
		}
		else
		{
			Tea.loadKey(key, keyWords = new int[4]);
		}

		usePadding = true;
		useIv = true;
	}

	@Override
	protected void transform() throws Exception
	{
		// Modes 3 and 4 use the inverse block transform.
		if( mode != 4 && mode != 3 )
		{
			Tea.encipher(block, keyWords, 32);
		}
		else
		{
			Tea.decipher(block, keyWords, 32);
		}
	}
}
