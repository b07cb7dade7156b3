package RalviVio;

public abstract class SymmetricCipher
{
	/**
	The key size in bits.
	*/
	protected int keySize;

	/**
	The block size in bits.
	*/
	protected int blockSize;

	/**
	The feedback size in bits.
	*/
	protected int feedbackSize;

	/**
	The symmetric key.
	*/
	protected byte[] key = null;

	/**
	The initialization vector (IV).
	*/
	protected byte[] iv = null;

	/**
	Legal key sizes.
	*/
	protected SizeRange[] legalKeySizes;

	/**
	Legal block sizes.
	*/
	protected SizeRange[] legalBlockSizes;

	/**
	The padding mode.
	*/
	protected int paddingMode;

	/**
	 * The MAC size.
	 */
	protected int macSize;

	/**
	Returns the key size in bits.

	@return The key size in bits.
	*/
	public int getKeySize() { return this.keySize; }

	/**
	Sets the key size in bits.

	@param value
		The key size in bits.

	@exception CryptoException
		If the algorithm being used does not support the param <TT>value</TT>.
	*/
	public void setKeySize(int value)
		throws CryptoException
	{
		if (! isKeySizeValid(value))
			throw new CryptoException("Key size is not valid for this algorithm.");
		
		this.keySize = value;
	}

	/**
	Returns the block size in bits.

	@return The block size in bits.
	*/
	public int getBlockSize() { return this.blockSize; }

	/**
	Sets the block size in bits.

	@param value
		The block size in bits.

	@exception CryptoException
		If the algorithm being used does not support the param <TT>value</TT>.
	*/
	public void setBlockSize(int value)
		throws CryptoException
	{
		if (! isBlockSizeValid(value))
			throw new CryptoException("Block size is not valid for this algorithm.");
		
		this.blockSize = value;
	}

	/**
	Sets the feedback size in bits.
	*/
	public void setFeedbackSize(int value) { this.feedbackSize = value; }

	/**
	Sets the key; the key size is set from its length.
	
	@param value
		The key for encryption and decryption.
	*/
	public void setKey(byte[] value)
	{
		// The key size follows the key length in bits, e.g. a 16-byte key gives 128. The key is
		// cloned, so later changes by the caller do not reach it.
		this.keySize = value.length * 8;
		this.key = value.clone();
	}

	/**
	Sets the initialization vector; the block size is set from its length.

	@param value
		The initialization vector for encryption and decryption of an individual block or stream.
		
	@exception CryptoException
		If the size in bits of <TT>value</TT> is not a valid block size.
	*/
	public void setIv(byte[] value)
		throws CryptoException
	{
		// Takes the block size from the IV length in bits; if that size is rejected, it throws
		// before the IV is stored.
		setBlockSize(value.length * 8);
		this.iv = value.clone();
	}

	/**
	Sets the padding mode that is used in the symmetric algorithm.
	
	@param value
		The padding mode that is used in the symmetric algorithm.
	*/
	public void setPaddingMode(int value)
	{
		this.paddingMode = value;
	}

	/**
	 * Sets the MAC size.
	 *
	 * @param value
	 */
	public void setMacSize(int value)
	{
		this.macSize = value;
	}

	// Creates missing key material before building the encryptor
	public CryptoTransform createEncryptor()
		throws CryptoException
	{
		// Missing material is created through the abstract hooks before the encryptor is built.
		// createDecryptor does no such filling and passes whatever is set.
		if (this.key == null)
			initializeKeys();
		
		if (this.iv == null)
			initializeIv();

		return buildEncryptor(this.iv, this.key);
	}

	public CryptoTransform createDecryptor()
		throws CryptoException
	{
		return buildDecryptor(this.iv, this.key);
	}

	public abstract void initializeKeys()
		throws CryptoException;

	public abstract void initializeIv()
		throws CryptoException;

	public abstract CryptoTransform buildEncryptor(byte[] iv, byte[] key)
		throws CryptoException;

	public abstract CryptoTransform buildDecryptor(byte[] iv, byte[] key)
		throws CryptoException;

	/**
	  Helper method
	  Validate the bitsize of <TT>keySize</TT> that has been passed to the
	  SymmetricCipher object via the setKeySize() method.

	  @param keySize
		  Bit-size of the key <TT>byte</TT>-array
	  */
	public boolean isKeySizeValid(int keySize)
	{
		for (int i = 0; i < this.legalKeySizes.length; i++)
		{
			SizeRange r = this.legalKeySizes[i];

			// Walks min, min+step, … and stops when j equals max, e.g. a range of 64..256 with
			// step 64 checks 64, 128, 192 and 256.
			for (int j = r.getMin(); ; j += r.getStep())
			{
				if (j == keySize)
					return true;

				if (j == r.getMax())
					break;
			}
		}

		return false;
	}

	/**
	 * Helper method
	 * Validate the bitsize of <TT>blockSize</TT> that has been passed to the
	 * SymmetricCipher object via the setBlockSize() method.
	 *
	 * @param blockSize
	 *            Size in bits of the block <TT>byte</TT>-array
	 */
	private boolean isBlockSizeValid(int blockSize)
	{
		for (int i = 0; i < this.legalBlockSizes.length; i++)
		{
			SizeRange r = this.legalBlockSizes[i];

			// Same walk, bounded by j <= max, so a max not on a step is never tested; a step of 0
			// tests min alone.
			for (int j = r.getMin(); j <= r.getMax();
					 j += r.getStep() > 0 ? r.getStep() : r.getMax() - r.getMin() + 1)
			{
				if (j == blockSize)
					return true;
			}
		}

		return false;
	}
}
