package RalviVio;

import java.util.Vector;

/**
  Class that allows you to encrypt and decrypt data in XML format.
*/

public class XmlEncryptor extends XmlCryptoBase implements XmlCryptoListener {

	/// Holds the array of &lt;EncryptedData&gt; elements
	private OutputRow dataElements = new OutputRow();
	/// Holds the array of &lt;EncryptedKey&gt; elements
	private OutputRow keyElements = new OutputRow();
	/// Holds the current cipher value.
	private BinaryBuffer cipherBuffer = new BinaryBuffer();
	/// Holds the name of the Key to use.
	private TextBuffer keyName = new TextBuffer();
	/// Holds an XPath to an XML element containing the Key to use.
	private TextBuffer keyXPath = new TextBuffer();
	/**
	 * Both rows go to the key encryptor and to the digest builder, and are cleared by reset.
	 */
	private OutputRow oaepRsaHashParams = new OutputRow();
	private OutputRow mgf1HashParams = new OutputRow();
	private TextBuffer inputDocument = new TextBuffer();
	/// Holds the algorithm value.
	private TextBuffer algorithm = new TextBuffer();
	/// Holds the RSA Hash Algorithm value.
	private TextBuffer oaepRsaHash = new TextBuffer();
	/// Holds the MGF1 Hash Algorithm value.
	private TextBuffer mgf1Hash = new TextBuffer();
	/// Holds the OAEP Parameters value.
	private TextBuffer oaepParams = new TextBuffer();
	/// Holds a flag indicating whether to use OAEP encryption on RSA keys.
	private boolean useOaep;
	private boolean headerChecked;
	/// Holds the current decryption key.
	private Certificate decryptionKey;
	/// Holds the current encryption key.
	private Certificate encryptionKey;
	private Vector encryptedKeyRefs = new Vector();
	private Vector dataRefs = new Vector();
	/**
	 * keyRefs gets one item per EncryptedData element and keyInfoRefs one per EncryptedKey
	 * element.
	 */
	private Vector keyRefs = new Vector();
	private Vector keyInfoRefs = new Vector();
	private XmlCryptoListener listener = null;

	/**
	 Creates the object; the first argument also receives the events when it is a listener.
	*/
	public XmlEncryptor(Object listener, Object tracer)
	{
		super(listener, tracer);
		// When the first argument is not an XmlCryptoListener, listener stays null and the on*
		// forwarders below do nothing.
		if (listener instanceof XmlCryptoListener)
			this.listener = (XmlCryptoListener)listener;

		// An ApiException from reset is swallowed, so construction does not fail because of it.
		try {
			useOaep = false;
			headerChecked = false;
			reset();
		}
		catch (ApiException ex) {
			// ignore
		}
	}

	@Override
	public void onStatus(int percent, String description)
	{
		if (listener != null)
			listener.onStatus(percent, description);
	}

	@Override
	public void onElement(String elementTextContents, int elementType, String elementName)
	{
		if (listener != null)
			listener.onElement(elementTextContents, elementType, elementName);
	}

	@Override
	public void onMessage(String description)
	{
		if (listener != null)
			listener.onMessage(description);
	}

	@Override
	public void onProgress(long streamPosition, int percentComplete, int secondsRemaining, boolean[] cancel)
	{
		if (listener != null)
			listener.onProgress(streamPosition, percentComplete, secondsRemaining, cancel);
	}

	/**
	 Retrieves the encryption key used when encrypting data.
	*/
	public Certificate getEncryptionKey()
	{
		return encryptionKey;
	}
	public void setEncryptionKey(Certificate value)
	{
		encryptionKey = value;
	}

	/**
	 Retrieves the key used when decrypting data.
	*/
	public Certificate getDecryptionKey()
	{
		return decryptionKey;
	}
	public void setDecryptionKey(Certificate value)
	{
		decryptionKey = value;
	}

	/**
	  Retrieves the ciphertext buffer.
	*/
	public byte[] getCipherBytes()
	{
		return cipherBuffer.getBytes();
	}

	/**
	 * Returns the live vector, which reset and later operations clear in place.
	 */
	public Vector getDataRefs()
	{
		return dataRefs;
	}

	/**
	 Sets the ciphertext buffer.
	*/
	public void setCipherBytes(byte[] array)
	{
		cipherBuffer.setBytes(array);
	}

	/**
	 Retrieves the algorithm value that will be used when encrypting data.
	*/
	@Override
	public String getAlgorithm()
	{
		return algorithm.getValue();
	}
	@Override
	public void setAlgorithm(String value)
	{
		algorithm.setValue(value);
	}

	/**
	 Sets the flag indicating that RSA keys will use OAEP encryption.
	*/
	@Override
	public void setUseOaep(boolean value)
	{
		useOaep = value;
	}
	@Override
	public boolean isUseOaep()
	{
		return useOaep;
	}

	/**
	 Sets the name or text identifier of the key to use while encrypting or decrypting.
	*/
	@Override
	public void setKeyName(String value)
	{
		keyName.setValue(value);
	}
	@Override
	public String getKeyName()
	{
		return keyName.getValue();
	}

	/**
	 Sets the XPath expression used to locate the key to use while encrypting or decrypting.
	*/
	@Override
	public void setKeyXPath(String value)
	{
		keyXPath.setValue(value);
	}
	@Override
	public String getKeyXPath()
	{
		return keyXPath.getValue();
	}
	/**
	 Sets the RSA Hash algorithm used to encrypt and decrypt the session key.
	*/
	public void setOaepRsaHash(String value)
	{
		oaepRsaHash.setValue(value);
	}
	public String getOaepRsaHash()
	{
		return oaepRsaHash.getValue();
	}
	/**
	 Sets the MGF1 Hash algorithm used to encrypt and decrypt the session key.
	*/
	public String getMgf1Hash()
	{
		return mgf1Hash.getValue();
	}
	public void setMgf1Hash(String value)
	{
		mgf1Hash.setValue(value);
	}
	/**
	 Sets the RSA OAEPParams.
	*/
	public String getOaepParams()
	{
		return oaepParams.getValue();
	}
	public void setOaepParams(String value)
	{
		oaepParams.setValue(value);
	}

	/**
	  Reset the state of this class to a freshly constructed state.
	*/
	@Override
	public void reset() throws ApiException
	{
		// make sure internally allocated objects and cached data are reinitialized
		super.reset();

		// reallocate the separate parts only if they aren't currently allocated
		if (keyElements == null) 		   keyElements = new OutputRow();
		if (dataElements == null) 		   dataElements = new OutputRow();
		if (encryptedKeyRefs == null) 	   encryptedKeyRefs = new Vector();
		if (dataRefs == null) 	           dataRefs = new Vector();
		if (keyRefs == null) 	           keyRefs = new Vector();
		if (keyInfoRefs == null) 	       keyInfoRefs = new Vector();
		if (cipherBuffer == null) 		   cipherBuffer = new BinaryBuffer();
		if (keyName == null) 		       keyName = new TextBuffer();
		if (oaepRsaHashParams == null) 	   oaepRsaHashParams = new OutputRow();
		if (mgf1HashParams == null) 	   mgf1HashParams = new OutputRow();
		if (keyXPath == null) 		       keyXPath = new TextBuffer();
		if (inputDocument == null)   inputDocument = new TextBuffer();
		if (algorithm == null) 		       algorithm = new TextBuffer();
		if (oaepRsaHash == null) 	       oaepRsaHash = new TextBuffer();
		if (mgf1Hash == null)			   mgf1Hash = new TextBuffer();
		if (oaepParams == null)			   oaepParams = new TextBuffer();

		// Only the decryption key is dropped; encryptionKey and useOaep keep their values across
		// reset.
		decryptionKey = null;

		// Defaults after reset: 3DES for data, SHA1 for both OAEP hashes.
		algorithm.setValue("3DES");

		keyElements.clear();
		dataElements.clear();
		oaepRsaHashParams.clear();
		mgf1HashParams.clear();
		oaepRsaHash.setValue("SHA1");
		mgf1Hash.setValue("SHA1");
		oaepParams.clear();
		encryptedKeyRefs.clear();
		dataRefs.clear();
		keyRefs.clear();
		keyInfoRefs.clear();
		cipherBuffer.clear();
		keyName.clear();
		keyXPath.clear();
		inputDocument.clear();
		setMode(2);
	}

	/**
	* Locates the <EncryptedData> and <EncryptedKey> elements
	* and loads a reference for each of them.
	*/
	private void decryptKeyElements()
		{
		EncryptedElementFinder decrypt = new EncryptedElementFinder();

		// Each step sets its own progress window before reporting inside it.
		setDecryptRangeStart(5);
		setDecryptRangeEnd(20);


		decrypt.setContext(getContext());
		decrypt.setReporter((ProgressReporter) this);


		decrypt.findElements(dataElements, keyElements);
		// ensure that EncryptedData element exists
		if (dataElements.size() == 0)
			throw(new ApiException(609, "Required element \"<EncryptedData>\" is missing."));

		// Cleared on every call so repeated decrypts do not accumulate references.
		keyRefs.clear();
		keyInfoRefs.clear();
		// progress range: begin at 25%, end at 40%
		setDecryptRangeStart(25);
		setDecryptRangeEnd(40);

		for (int i = 0; i < dataElements.size(); i++ )
			{
			EncryptedItem keyRef = new EncryptedItem();
			keyRefs.add(keyRef);

			// adjust process percentages
			EncryptedItem currentKeyRef = (EncryptedItem)keyRefs.get(keyRefs.size()-1);
			// Integer steps across the 15-point window from 25 to 40. With 4 elements, i=1 reports
			// 15*1/4=3 then 15*2/4=7, and the last element ends at 15.
			int begin = 15*i/dataElements.size();	// * by 15 b/c this step covers 0-15
			int end = 15*(i+1)/dataElements.size();	// add 1 b/c we want 100% when we're done
			reportStepProgress(begin, 0);
			currentKeyRef.load(dataElements.get(i), false);
			reportStepProgress(end, 0);
			}

		// progress range: begin at 45%, end at 55%
		setDecryptRangeStart(45);
		setDecryptRangeEnd(55);

		// Skipped when there are no EncryptedKey elements; only EncryptedData is required.
		for (int i = 0; i < keyElements.size(); i++ )
			{
			EncryptedItem keyRef = new EncryptedItem();
			keyInfoRefs.add(keyRef);

			EncryptedItem currentKeyInfoRef = (EncryptedItem)keyInfoRefs.get(keyInfoRefs.size()-1);
			// adjust process percentages
			int begin = 10*i/keyElements.size();
			int end = 10*(i+1)/keyElements.size();
			reportStepProgress(begin, 0);
			// The second argument is true for key elements and false for the data elements above.
			currentKeyInfoRef.load(keyElements.get(i), true);
			reportStepProgress(end, 0);
			}
	}

	/**
	* Encrypts the keys and the data references into the cipher buffer.
	*/
	private void encryptKeys()
		{
		KeyEncryptor encrypt = new KeyEncryptor();
		// progress range: begin at 5%, end at 70%
		setEncryptRangeStart(5);
		setEncryptRangeEnd(70);
		encrypt.setContext(getContext());
		encrypt.setReporter((ProgressReporter) this);
		encrypt.setData(inputDocument.getValue());
		encrypt.setMgf1Hash(mgf1Hash.getValue());
		encrypt.setOaepRsaHash(oaepRsaHash.getValue());
		encrypt.setOaepParams(oaepParams.getValue());
		encrypt.encrypt(this, dataRefs, cipherBuffer, encryptionKey, mgf1HashParams, oaepRsaHashParams);
	}

	private void computeDigest()
		{
		DigestBuilder digest = new DigestBuilder();
		// progress range: begin at 75%, end at 95%
		setEncryptRangeStart(75);
		setEncryptRangeEnd(95);
		// Marks the final stage of the encrypt run.
		setLastStage(true);
		digest.setContext(getContext());
		digest.setData(inputDocument.getValue());
		digest.build(this, mgf1HashParams, oaepRsaHashParams);
	}

	/**
	* Decrypts the ciphervalues in the EncryptedData (<EncryptedKey>) elements
	* into a byte[] buffer.
	*/
	private void decryptDataElements()
		{
		DataDecryptor decrypt = new DataDecryptor();
		// progress range: begin at 60%, end at 95%
		setDecryptRangeStart(60);
		setDecryptRangeEnd(95);
		setLastStage(true);
		decrypt.setContext(getContext());
		decrypt.setReporter((ProgressReporter) this);
		decrypt.decrypt(this, keyRefs, keyInfoRefs, cipherBuffer, decryptionKey);
	}

	/// Internal method called to resolve the passed in parameter and return the appropriate value.
	@Override
	protected String getOrSetProperty(AttributeRequest param) throws ApiException
	{
		// A query returns the current value; a set returns "". Names not matched here fall through
		// to the base class.
		if (param.nameEquals("KeyName"))
		{
			// Key Name
			if (param.isQuery())
				return getKeyName();
			setKeyName(param.getText());
		}
		else if (param.nameEquals("UseOAEP"))
		{
			// Use OAEP
			if (param.isQuery())
				return "" + isUseOaep();
			setUseOaep(param.getBoolean());
		}
		else if (param.nameEquals("EncryptedKeyXPath"))
		{
			// Encrypted Key XPath
			if (param.isQuery())
				return keyXPath.getValue();
			keyXPath.setValue(param.getText());
		}
		else if (param.nameEquals("RSAHashAlgorithm") || param.nameEquals("OAEPRSAHashAlgorithm"))
		{
			// OAEP RSA Hash Algorithm
			if (param.isQuery())
				return "" + getOaepRsaHash();
			setOaepRsaHash(param.getValue());
		}
		else if (param.nameEquals("MGF1HashAlgorithm") || param.nameEquals("OAEPMGF1HashAlgorithm"))
		{
			// OAEP MGF1 Hash Algorithm
			if (param.isQuery())
				return "" + getMgf1Hash();
			setMgf1Hash(param.getValue());
		}
		else if (param.nameEquals("OAEPParams"))
		{
			// OAEP Params
			if (param.isQuery())
				return "" + getOaepParams();
			setOaepParams(param.getValue());
		}
		else
			return super.getOrSetProperty(param);
		return "";
	}

	//-----------------------------------------
	// IO Methods
	//-----------------------------------------
	public void encrypt() throws ApiException
	{
		log("Starting to encrypt XML.");
		beginOperation();
		try
		{
			// The key and digest steps read the input document, and the digest step makes the
			// encrypted document the input text, which the finally block writes out.
			readInput(inputDocument);
			reportProgress(0, 100, 0, 0);

			encryptKeys();
			computeDigest();

			reportProgress(0, 100, 100, 0);
		}
		finally
		{
			log("Finished encrypting XML.");
			// Output is written even when a step throws, and the buffer is then cleared so the
			// next call starts empty.
			writeOutput(getInputText());
			inputDocument.clear();
		}
	}

	public void decrypt() throws ApiException
		{
		log("Starting to decrypt XML.");
		beginOperation();
		try
			{
			// Input is read only when a stream or explicit input is set; otherwise the current
			// input text is decrypted as is.
			if (input != null || inputSet)
				{
				// read the input into a buffer first
				TextBuffer data = new TextBuffer();
				readInput(data);
				setInputText(data.getValue());
				}

			reportProgress(0, 100, 0, 0);

			// Must run first, because data decryption consumes keyRefs and keyInfoRefs.
			decryptKeyElements();
			decryptDataElements();

			reportProgress(0, 100, 100, 0);
			}
		finally
			{
			log("Finished decrypting XML.");
			// Runs even when decryption throws; the input text is then reset to "".
			writeOutput(getInputText());
			setInputText("");
			}
	}
};
