/*
 * Wraps an elliptic-curve engine to hash and then sign or verify input, derive shared secrets, and
 * run ECIES encryption and decryption. Settings arrive through public setters or through named
 * properties in handleProperty. Keys live in three KeyHolder slots (private, signer and
 * recipient); before each operation setupPrivateKey or setupSignerKey copies one of them into the
 * engine and switches the engine's curve. Input comes from a caller stream, a file path or an
 * in-memory buffer; prepareInput opens it, streams it through a digest into hashInput, closes it
 * and reports progress to the optional listener. The constructor creates the engine first and then
 * calls reset, which restores the defaults.
 */
package RalviVio;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class EciesProcessor extends BaseParams
{
    /**
     * Replaced by a new instance from createEngine when UseFIPSCompliantAPI is set to a value
     * different from the current one.
     */
    private EcEngine engine;
    /**
     * Key used for signing, decryption and secret derivation; setupPrivateKey uses the certificate
     * instead only when this holder is completely empty.
     */
    private KeyHolder privateKey = new KeyHolder();
    private KeyHolder signerKey = new KeyHolder();	//alternate key handle
    /**
     * Public key of the other party, used by encryptInternal and encryptToRecipient, and by
     * setupSignerKey when it is called for encryption.
     */
    private KeyHolder recipientKey = new KeyHolder();
    /**
     * Holds raw signature bytes, or their hex text when hashedInput is true; verifySignature
     * decodes it the same way.
     */
    private TextBuffer signature = new TextBuffer();
    /**
     * Digest of the input written by processStream and hex-encoded in place when hashedInput is
     * set; setInputData clears it, so prepareInput must build it again from the input.
     */
    private TextBuffer hashInput = new TextBuffer();
    /**
     * Receives the derived shared secret from encryptToRecipient; ECIES results go to outputData
     * instead.
     */
    private TextBuffer ciphertext = new TextBuffer();
    /**
     * Selects the digest in hashAlgorithmName; reset sets 2, which maps to SHA256.
     */
    private int hashIndex;
    /**
     * Chooses the derivation in encryptToRecipient: 13 uses the concatenation KDF fields, 12 the
     * TLS label and seed, and any other value the prepend and append secrets; reset sets 1.
     */
    private int algorithmType;
    /**
     * When true, digests and signatures are exchanged as hex text instead of raw bytes.
     */
    private boolean hashedInput;
    private ProgressListener listener = null;
    
    /**
     * Caller-supplied stream; when it is null, openInput builds one from inputFile or inputData
     * and marks it owned so that closeInput will close it.
     */
    protected InputStream inputStream = null;
    private TextBuffer inputFile = new TextBuffer();
    private TextBuffer inputData = new TextBuffer();
    private TextBuffer outputData = new TextBuffer();

    /**
     * Becomes -1 when the length cannot be read, and updateProgress then reports -1 percent.
     */
    private long totalBytes;				//total number of bytes available for reading in 'inputStream'
    private long bytesProcessed;			//total number of bytes processed
    
    private Certificate certificate = null;
    
    //alternate certificate
    private Certificate signerCertificate = null;
    
    /**
     * Decides whether closeInput closes and drops inputStream: true for streams built here, and
     * the value of closeStreamAfter for a caller's stream.
     */
    private boolean ownsStream = false;
    private boolean closeStreamAfter = true;
    
    /**
     * Passed as the prepend and append arguments of deriveSecret when algorithmType is neither 12
     * nor 13.
     */
    private TextBuffer prependSecret = new TextBuffer();
    private TextBuffer appendSecret = new TextBuffer();
    private TextBuffer hmacKey = new TextBuffer();

    /**
     * Take the place of the prepend and append secrets when algorithmType is 12.
     */
    private TextBuffer tlsLabel = new TextBuffer();
    private TextBuffer tlsSeed = new TextBuffer();
    
    /**
     * Curve name last set through the Curve property; applyParameters reapplies it after an engine
     * reset, and setKeySize clears it so that the later size choice stands.
     */
    private TextBuffer curve = new TextBuffer();
    /**
     * Tracks the curve's bit size; setCurveByName, the KeySize property and both key-setup helpers
     * write it, and applyParameters reapplies it when it is positive.
     */
    private int keySize;
    
    /**
     * Holds the hex text of the most recently exported key blob.
     */
    private TextBuffer cngResult = new TextBuffer();
    
    /**
     * Inputs to deriveSecretConcatKdf when algorithmType is 13; each is given either as raw bytes
     * or as text that goes through setHexValue.
     */
    private TextBuffer algorithmId = new TextBuffer();
    private TextBuffer partyUInfo = new TextBuffer();
    private TextBuffer partyVInfo = new TextBuffer();
    private TextBuffer suppPubInfo = new TextBuffer();
    private TextBuffer suppPrivInfo = new TextBuffer();
    
    /**
     * Pushed to the engine before every ECIES encrypt or decrypt.
     */
    private TextBuffer kdfOptionalInfo = new TextBuffer();
    private TextBuffer hmacOptionalInfo = new TextBuffer();
    
    private TextBuffer iv = new TextBuffer();
    
    //ECIES algorithms
    //ECIES hash
    private int hashAlg;
    
    //ECIES hmac
    private int hmacAlg;
    
    //ECIES symmetric
    private int symAlg;
    
    //ECIES KDF type
    private int kdfType;
    
    /**
     * Passed to the engine in signData; set through the usePlainECDSASignature property.
     */
    private boolean plainEcdsaSignature = true;
    
    public EciesProcessor( Object listener, Object owner )
	{
		super( owner );

		// Any object that is not a ProgressListener is dropped, which leaves progress and message
		// reporting off.
		if ( listener instanceof ProgressListener )
		{
			this.listener = (ProgressListener)listener;
		}

		// reset does not touch these buffers, so this is the only place they start out empty.
		appendSecret.clear();
		prependSecret.clear();

		hmacKey.clear();
		tlsSeed.clear();
		tlsLabel.clear();
		curve.clear();

		algorithmId.clear();
		partyUInfo.clear();
		partyVInfo.clear();
		suppPubInfo.clear();
		suppPrivInfo.clear();

		keySize = 0;
		
		plainEcdsaSignature = true;
		// The engine must exist before reset runs, because reset calls engine.reset.
		engine = createEngine();
		reset();
	}

	

	public byte[] getSignature()
	{
		return signature.getBytes();
	}

	/**
	 * The bytes must be in the form verifySignature expects: hex text when hashedInput is true,
	 * raw bytes otherwise.
	 */
	public void setSignature( byte buf[] )
	{
		signature.setBytes( buf );
	}
	
	public byte[] getCiphertext()
	{
		return ciphertext.getBytes();
	}

	public void setHashIndex(int value)
	{
		hashIndex = value;
	}

	public void setInputData( byte buf[] )
	{
		hashInput.clear();
		inputData.setBytes( buf );
	}
    
	/**
	 * Hex-encodes the last ECIES result into out, clearing out first.
	 */
	public void getOutputHex( TextBuffer out )
	{
		out.clear();
		CryptoUtil.encodeHex(outputData.getBytes(), outputData.length(), out);
	}

	
	/**
	 * The mode is a curve index; 0, 1 and 2 correspond to secp256r1, secp384r1 and secp521r1 in
	 * getCurveName.
	 */
	public void setEngineMode(int mode) 
	{
		this.engine.setCurve(mode);
	}

	public int getCurveIndex()
	{
		return this.engine.getCurve();
	}

	public void setHashedInput( boolean flag )
	{
		hashedInput = flag;
	}

	public void setAlgorithmType( int type )
	{
		algorithmType = type;
	}

	public void setHmacKey( String key )
	{
		setHexValue(key, hmacKey);
	}

	/**
	 * Returns hex of the stored bytes, so a key that was given as hex text reads back in the same
	 * hex form.
	 */
	public String getHmacKey()
	{
		TextBuffer sb = new TextBuffer();
        	
		CryptoUtil.encodeHex(hmacKey.getBytes(), hmacKey.length(), sb);

		return sb.getString();
	}

	//called when the CNGECDSAKey or CNGECDHKey value is set
	public void setHashHex(String hsk_value)
	{
		// The blob is imported only when the text starts with two hex characters; otherwise the
		// engine keeps its current key and only the holders below are refreshed from it.
		TextBuffer tb = new TextBuffer();
		tb.setString(hsk_value);
		
		if(tb.length() >= 2 && //the string contains at least 2 chars and
				CryptoUtil.isHexChar(tb.charAt(0)) && //there is a valid hex char at the first position
				CryptoUtil.isHexChar(tb.charAt(1)))	   //there is a valid hex char at the second position
		{
			//then trim all non hex chars-leading and ending from the string
			tb.clear();
			CryptoUtil.decodeHex(hsk_value, tb);
	
			// The engine is reset and the stored curve and key size are reapplied, so the import
			// starts from a fresh engine with the configured curve.
			this.engine.reset();
			applyParameters();
			this.engine.importKeyBlob(tb.getBytes());
		}
		
		try {
			// Reads the engine's key including its private part; the private slot is replaced only
			// when a private key is present, while the signer and recipient slots get the key in
			// either case.
			KeyParams key = this.engine.getKeyParams( true );
			if(key.privateKey != null && key.privateKey.length > 0)
			{
				this.privateKey.setKey(key);
			}
			
			this.signerKey.setKey(key);
			this.recipientKey.setKey(key);
		}
		catch( CryptoException ce ) {
			throw new ApiException( ce );
		}
	}
	
	/**
	 * asDER and isAgree are forwarded to exportKeyBlob; the CNGECDSAKey property passes isAgree
	 * false and CNGECDHKey passes true.
	 */
	public String getCngKeyBlob(boolean asDER, boolean isAgree) {
	        
		TextBuffer sb = new TextBuffer();
		cngResult.clear();

		sb.setBytes(engine.exportKeyBlob(asDER, isAgree));
		CryptoUtil.encodeHex(sb.getBytes(),sb.length(), cngResult);

		return cngResult.getString();
	}
	

	public void setTlsSeed(String key)
	{
		setHexValue(key, tlsSeed);
	}

	public  int  getKeySize( )
	{
		// Maps curve index 0, 1 and 2 to 256, 384 and 521 bits; any other index gives 0.
		if ( getCurveIndex() == 0 )
		{
			return 256;
		}
		else if ( getCurveIndex() == 1 )
		{
			return 384;
		}
		else if ( getCurveIndex() == 2 )
		{
			return 521;
		}
		else
		{
			return 0;
		}
	}

	public void setKeySize( int size )
	{
		
			// 520 is accepted as well as 521 for the third curve; any other size throws error 108.
			if ( size == 256 )
			{
				setEngineMode(0);
			}
			else if ( size == 384 )
			{
				setEngineMode(1);
			}
			else if ( size == 521 || size == 520)
			{
				setEngineMode(2);
			}
			else
			{
				throw new ApiException( 108, "Invalid key Size." );
			}
	
		// Clearing the stored name stops applyParameters from applying an older curve name on top
		// of this size.
		curve.clear();
	}

	public void setAlgorithmId( byte[] value )
	{
		algorithmId.setBytes(value);
	}

	/**
	 * The String overloads go through setHexValue, so hex text becomes bytes; the byte overloads
	 * store their argument as given.
	 */
	public void setAlgorithmId( String value )
	{
		setHexValue(value, algorithmId);
	}

	public void setPartyUInfo( byte[] value )
	{
		partyUInfo.setBytes(value);
	}

	public void setPartyUInfo( String value )
	{
		setHexValue(value, partyUInfo);
	}

	public void setPartyVInfo( byte[] value )
	{
		partyVInfo.setBytes(value);
	}

	public void setPartyVInfo( String value )
	{
		setHexValue(value, partyVInfo);
	}

	public void setSuppPubInfo( byte[] value )
	{
		suppPubInfo.setBytes(value);
	}

	public void setSuppPubInfo( String value )
	{
		setHexValue(value, suppPubInfo);
	}

	public void setSuppPrivInfo( byte[] value )
	{
		suppPrivInfo.setBytes(value);
	}

	public void setSuppPrivInfo( String value )
	{
		setHexValue(value, suppPrivInfo);
	}

	public void setKdfOptionalInfo( String value )
	{
        setHexValue(value, kdfOptionalInfo);
	}

	public void setHmacOptionalInfo( String value )
	{
		setHexValue(value, hmacOptionalInfo);
	}

	public void setIv( String value )
	{
		setHexValue(value, iv);   
	}

	//ECIES HMAC algorithim
	public void setHmacAlg( int value )
	{
		hmacAlg = value;
	}

	//ECIES HMAC algorithm
	public int getHmacAlg( )
	{
		return hmacAlg;
	}

	//ECIES Hash algorithm
	public void setHashAlg( int value )
	{
		hashAlg = value;
	}

	//ECIES Hash algorithm
	public int getHashAlg( )
	{
		return hashAlg;
	}

	//ECIES symmetric algorithm
	public void setSymAlg( int value )
	{
		symAlg = value;
	}

	//ECIES symmetric algorithm
	public int getSymAlg( )
	{
		return symAlg;
	}

	//ECIES KDF type
	public void setKdfType( int value )
	{
		kdfType = value;
	}

	//ECIES KDF type
	public int getKdfType( )
	{
		return kdfType;
	}

	public KeyHolder getPrivateKey()
	{
		// Returns the live holder, so changes made through it affect later operations.
		return privateKey;
	}
	
	public void setPrivateKey( KeyHolder privateKey )
	{
		// Replaces the holder object itself; reset later clears whichever holder is installed.
		this.privateKey = privateKey;
	}
	
	public void setSignerKey( KeyHolder signerKey )
	{
		this.signerKey = signerKey;
	}

	public void setRecipientKey( KeyHolder keyHolder )
	{
		this.recipientKey = keyHolder;
	}

	public void setInternalSecurityApi( boolean value )
	{
		// Only false is accepted; true raises error 702 before the engine is touched.
		if (value)
			throw new ApiException( 702, "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform." );
		
		engine.setPlatformSecurityApi( value );
	}
	
	/**
	 * Tests the request name against each supported property in turn and returns on the first
	 * match. Gets return the value as text, sets return an empty string, and unmatched names go to
	 * the base class. Several names are handled only for set, so a get for them reaches the base
	 * class.
	 */
	@Override
	protected String handleProperty( AttributeRequest req )
	throws ApiException
	{
		//ecdsa ecies properties
		if (req.isName( "CloseInputStreamAfterProcessing" )) {
			if ( req.isGet() ) {
				return(closeStreamAfter + "");
			}
			closeStreamAfter = req.getBoolean();
			return "";
		}
		if (req.isName( "Curve" )) {
			if ( req.isGet() ) {
				return(getCurveName( ) + "");
			}
			// The text is stored so that applyParameters can apply it again after later engine
			// resets.
			curve.setString( req.getText() );
			setCurveByName(curve.getString());
			return "";
		}
		if (req.isName( "KeySize" )) {
			if ( req.isGet() ) {
				return(getKeySize() + "");
			}
			// Stored first so that applyParameters can repeat it; setKeySize then clears the
			// stored curve name.
			keySize = req.getInt();
			setKeySize(keySize);
			return "";
		}
		if (req.isName( "PrependSecret" )) {
			if ( req.isGet() ) {
				return(prependSecret.getString() + "");
			}
			prependSecret.setString( req.getText() );
			return "";
		}
		if (req.isName( "AppendSecret" )) {
			if ( req.isGet() ) {
				return(appendSecret.getString() + "");
			}
			appendSecret.setString( req.getText() );
			return "";
		}
		if (req.isName( "TLSLabel" )) {
			if ( req.isGet() ) {
				return(tlsLabel.getString() + "");
			}
			tlsLabel.setString( req.getText() );
			return "";
		}

		if (req.isName( "HMACKey" )) {
			if ( req.isGet() ) {
				return(getHmacKey() + "");
			}
			setHmacKey( req.getValue() );
			return "";
		}
	
		if (req.isName( "TLSSeed" ) && !req.isGet()) {
			setTlsSeed( req.getValue() );
			return "";
		}
	
		if (req.isName( "HMACKey" ) && !req.isGet()) {
			setHmacKey( req.getValue() );
			return "";
		}
		// A get exports the engine key as hex; a set imports it through setHashHex, which also
		// loads the three key holders.
		if (req.isName( "CNGECDSAKey" )) {
			if ( req.isGet() ) {
				return(getCngKeyBlob(false, false) + "");
			}
			setHashHex( req.getValue() );
			return "";
		}
		if (req.isName( "CNGECDHKey" ) ) {
			if ( req.isGet() ) {
				return(getCngKeyBlob(false, true) + "");
			}
			setHashHex( req.getValue() );
			return "";
		}

		if (req.isName( "UseFIPSCompliantAPI" )) {
			if ( req.isGet() ) {
				return super.handleProperty( req );
			}
			// The base class is called and the engine rebuilt only when the value actually
			// changes, so repeating the current value keeps the existing engine.
			if (fipsCompliant != req.getBoolean())
			{
				super.handleProperty( req );
				this.engine = createEngine();
			}
			return "";
		}
		if (req.isName( "AlgorithmID" ) && !req.isGet()) {
			setAlgorithmId( req.getValue() );
			return "";
		}
		if (req.isName( "PartyUInfo" ) && !req.isGet()) {
			setPartyUInfo( req.getValue() );
			return "";
		}
		if (req.isName( "PartyVInfo" ) && !req.isGet()) {
			setPartyVInfo( req.getValue() );
			return "";
		}
		if (req.isName( "SuppPubInfo" ) && !req.isGet()) {
			setSuppPubInfo( req.getValue() );
			return "";
		}
		if (req.isName( "SuppPrivInfo" ) && !req.isGet()) {
			setSuppPrivInfo( req.getValue() );
			return "";
		}
		if (req.isName( "UseInternalSecurityAPI" ))
		{
			if (req.isGet())
				return (internalSecurityApi + "");
			
			// The property value is inverted: setting UseInternalSecurityAPI to true passes false
			// and succeeds, while setting it to false raises error 702.
			setInternalSecurityApi( !req.getBoolean() );
			super.handleProperty( req );
			return "";
		}
		
		if (req.isName( "usePlainECDSASignature" )) {
			if ( req.isGet() ) {
				return(plainEcdsaSignature + "");
			}
			plainEcdsaSignature = req.getBoolean();
			return "";
		}
		
		//ECIES ---start
		if (req.isGet() && req.isName( "Encrypt" ))
		{
			encrypt();
			return "";
		}
		
		if (req.isGet() && req.isName( "Decrypt" ))
		{
			decrypt();
			return "";
		}
		
		if (req.isGet() && req.isName( "getHexOutputMessage" ))
		{
			TextBuffer sb = new TextBuffer();
			getOutputHex( sb );
			return sb.getString();
		}
		
		if (!req.isGet() && req.isName( "KDFOptionalInfo" )) {
			setKdfOptionalInfo( req.getValue() );
			return "";
		}
	
		if (!req.isGet() && req.isName( "HMACOptionalInfo" )) {
			setHmacOptionalInfo( req.getValue() );
			return "";
		}
	
		if (!req.isGet() && req.isName( "IV" )) {
			setIv( req.getValue() );
			return "";
		}
	
		
		if (!req.isGet() && req.isName( "BCCompatible" )) {
			// Applied directly to the current engine rather than kept in a field of this class.
			this.engine.setBcCompatible( req.getBoolean() );
			return "";
		}
		
		//ECIES HMAC algorithim
		if (req.isName( "ECIESHMACAlg" ) ) {
			if ( req.isGet() ) {
				return(getHmacAlg() + "");
			}
			setHmacAlg( req.getInt() );
			return "";
		}
		
		//ECIES Hash algorithm
		if (req.isName( "ECIESHashAlg" ) ) {
			if ( req.isGet() ) {
				return(getHashAlg() + "");
			}
			setHashAlg( req.getInt() );
			return "";
		}
		
		//ECIES symmetric algorithm
		if (req.isName( "ECIESSymAlg" ) ) {
			if ( req.isGet() ) {
				return(getSymAlg() + "");
			}
			setSymAlg( req.getInt() );
			return "";
		}
		
		//ECIES KDF type
		if (req.isName( "ECIESKDFType" ) ) {
			if ( req.isGet() ) {
				return(getKdfType() + "");
			}
			setKdfType( req.getInt() );
			return "";
		}
		//ECIES ---end
		
		return super.handleProperty( req );
	}
	
	public void prepareKey( )
	{
		// Resets the engine and reapplies the stored curve and key size, then copies the engine's
		// key, private part included, into privateKey.
		this.engine.reset();
		applyParameters();
		
		try {
			KeyParams key = this.engine.getKeyParams( true );
			this.privateKey.setKey(key);
		}
		catch( CryptoException ce ) {
			throw new ApiException( ce );
		}
	}

	//ecies part----start
	public void signHash( )
	{
		// The input must be digested into hashInput first, because signData signs that digest.
		prepareInput();
		signData( );
	}

	public boolean verifyHash()
	{
		prepareInput();
		return verifySignature();
	}

	public void encrypt()
	{
		encryptInternal();
	}

	public void decrypt()
	{
		decryptInternal();
	}

	public void encryptToRecipient()
	throws ApiException
	{
		// Refused with error 101 when FIPS compliance mode is on.
		checkFipsMode( false );
		KeyParams key = new KeyParams();

		// The private key is loaded into the engine first, so a missing key fails before the
		// recipient check.
		setupPrivateKey();

		if ( recipientKey.isEmpty() )
		{
			throw new ApiException( 102, "No recipientKey specified." );
		} 
		else
		{
			// Only the recipient's public coordinates and curve are passed; the private side is
			// the key that setupPrivateKey just loaded into the engine.
			key.publicX = recipientKey.getPublicX();
			key.publicY = recipientKey.getPublicY();
			key.curve = recipientKey.getCurve();
		}
		
		byte[] out = null;
		try 
		{
			// algorithm 13 uses the KDF info values, algorithm 12 uses the TLS label and seed
			if (algorithmType == 13)
			{
				out = this.engine.deriveSecretConcatKdf( key, this.algorithmId.getBytes(), this.partyUInfo.getBytes(), this.partyVInfo.getBytes(), this.suppPubInfo.getBytes(), this.suppPrivInfo.getBytes());
			}
			else
			{
				// Example: algorithmType 12 sends tlsLabel and tlsSeed, while 1, the reset
				// default, sends prependSecret and appendSecret; hmacKey is passed on both
				// branches.
				byte[] prepend = algorithmType == 12 ? this.tlsLabel.getBytes() :
				          this.prependSecret.getBytes();
				byte[] append = algorithmType == 12 ? this.tlsSeed.getBytes() :
				                this.appendSecret.getBytes();
				out = this.engine.deriveSecret( key, algorithmType, prepend, append, hmacKey.getBytes());
			}
		}
		catch( CryptoException ce ) 
		{
		   throw new ApiException( ce );
		}

		ciphertext.setBytes(out);
	}
	//ecies part----end

	public static KeyParams extractKey(Certificate cert) {
		KeyParams key;
	
		// A failure of any exception type becomes error 121.
		try {
			key = (KeyParams) KeyExtractor.extractKeyParams(cert);
		} 
		catch (Exception e) {
			throw new ApiException( 121, "The specified certificate is not suitable for this operation." );
		}
	
		return key;
	}

	protected void reset()
	throws ApiException
	{
        // Clears keys, buffers and input and restores the defaults: algorithm type 1, hash index 2
        // and ECIES algorithm codes 0. Curve, key size, KDF fields, secrets and certificates are
        // left as they were.
        engine.reset();
        
        privateKey.clear();
		signerKey.clear();
        recipientKey.clear();
       
        hashInput.clear();
        signature.clear();
        ciphertext.clear();
        
		inputData.clear();
		inputFile.clear();
		
		// Runs after inputData and inputFile are cleared; it closes only an owned stream, and on
		// the first call from the constructor ownsStream is false.
		closeInput();

        algorithmType    		= 1;
        hashIndex        		= 2;

        totalBytes       = 0;
        bytesProcessed   = 0;
        
        hashedInput = false;

        //Reset ecies alg in case they were used
        symAlg = 0;
        hmacAlg = 0;
        hashAlg = 0;
        kdfType = 0;
        
	}

	// --- helpers ---
	
	private void setupPrivateKey()
	{
		boolean hasCertificate = (certificate != null);

		// Fails with error 102 only when there is neither a certificate nor a private part in
		// privateKey.
		if ( !hasCertificate && privateKey.isPrivateKeyEmpty() )
		{
			throw new ApiException( 102, "No Key specified." );
		}
		
		KeyParams key = new KeyParams();

		// The certificate is used only when privateKey is completely empty, so a holder with
		// public parts only still takes precedence over it.
		if (hasCertificate && privateKey.isEmpty())
		{
			key = extractKey(certificate);
			// Switches the engine to the key's curve before setKey so the key is loaded on the
			// matching curve.
			setEngineMode(key.curve);
		}
		else 
		{
			privateKey.copyTo(key);
			setEngineMode(privateKey.getCurve());
		}

		try 
		{
			this.engine.setKey(key);
		} 
		catch (CryptoException t) {
			throw new ApiException(t);
		}

		// Keeps keySize in step with the curve now set in the engine.
		keySize = getKeySize();
	}
	
	private void setupSignerKey(boolean isEnc)
	{
		boolean hasSignerCertificate = (signerCertificate != null);

		// With isEnc true the recipient key is loaded; otherwise the signer key is used, or the
		// signer certificate when the signer holder is empty.
		if (isEnc && recipientKey.isEmpty()) {
			throw new ApiException( 102, "No RecipientKey specified." );
		}

		if ((!isEnc) && (!hasSignerCertificate) && signerKey.isEmpty()) {
			throw new ApiException( 102, "No SignerKey specified." );
		}
		
		KeyParams key = new KeyParams();
		
		if (isEnc)
		{
			recipientKey.copyTo(key);
			setEngineMode(recipientKey.getCurve());
		} else if (hasSignerCertificate && signerKey.isEmpty()) {
			key = extractKey(signerCertificate);
			setEngineMode(key.curve);
		} else {
			signerKey.copyTo(key);
			setEngineMode(signerKey.getCurve());
		}

		try 
		{
			this.engine.setKey(key);
		} 
		catch (CryptoException t) {
			throw new ApiException(t);
		}

		keySize = getKeySize();
	}

	private void prepareInput()
	{
		// Hashes again whenever any input source is set; otherwise an existing hashInput is used
		// as it is, and an empty one raises error 113.
		if (inputFile.length() > 0 || inputData.length() > 0 || inputStream != null)
		{
			processStream( hashInput );

			if ( hashedInput )
			{
				TextBuffer tmp = new TextBuffer();
				CryptoUtil.encodeHex( hashInput.getBytes(), hashInput.length(), tmp );
				// Replaces the digest with its hex text; signData and verifySignature decode it
				// back to the raw digest when hashedInput is true.
				hashInput.setBytes(tmp.getBytes(), tmp.length());
			}
		} else if (hashInput.length() <= 0) {
			throw new ApiException( 113, "Input data or HashValue must be specified." );
		}
	
	}

	private void openInput()
	{
		// Resets the counters before choosing a source, so progress always starts from zero for
		// each pass.
		bytesProcessed = 0;
		totalBytes = 0;
		ownsStream = false;
		boolean useFile = false;
		
		if (inputStream == null) {
			ownsStream = true;
			
			//check if we can set the input to be a file..
			if (inputFile.length() > 0) { 
				// A file path takes precedence over inputData when no caller stream is set.
				useFile = true;
				
				try {
					inputStream = new FileInputStream( inputFile.getString() );
				}
				catch( FileNotFoundException e ) {
					throw new ApiException( 305, "An I/O exception has occurred: " + ExceptionUtils.getMessage( e ) );
				}
			} else {

				inputStream = new ByteArrayInputStream( inputData.getBytes() );
			}
		} else {
			// A caller's stream is owned, and therefore closed afterwards, only when
			// closeStreamAfter is true.
			ownsStream = closeStreamAfter;
		}

		try 
		{
			if (useFile)
			{
				// The length of a file is read from the file itself; for other streams available()
				// serves as the estimate, and an IOException leaves -1 so that no percentage is
				// computed.
				totalBytes = CryptoUtil.fileLength( inputFile.getString() );
			} else {
				totalBytes = inputStream.available();
			}
		}
		catch( IOException e ) {
			totalBytes = -1;
		}
	}

	private void closeInput( )
	{
		try 
		{
			if (ownsStream)
			{
				if (inputStream != null) {
					inputStream.close();
					// Nulling the field makes the next openInput build a fresh stream; a failure
					// while closing becomes error 304.
					inputStream = null;
				}
			} 
		}
		catch( IOException e ) {
			throw new ApiException( 304, "Error writing data." );
		}
	}

	private void processStream(TextBuffer newHash) {
		String hashName = hashAlgorithmName(hashIndex);

		// Reads the input in chunks of 256 KiB (262144 bytes).
		byte[] buffer = new byte[262144];

		//Open input stream
		openInput();

		try {
			//Create digest
			HashBase digest = DigestFactory.createDigest( hashName );

			//Hash file data
			int len = 0;

			do 
			{
				len = inputStream.read( buffer );

				if ( len > 0 )
				{
					CryptoUtil.updateDigest( digest, buffer, len, false, newHash );
				}
				
				//Reports Bytes read & %complete
				updateProgress(len);
			} while (len > 0);

			// A final call with length 0 and the finish flag set completes the digest into
			// newHash.
			CryptoUtil.updateDigest( digest, zero, 0, true, newHash );
		}
		catch( IOException e ) {
			throw new ApiException( 104, "An I/O exception has occurred: " + ExceptionUtils.getMessage( e ) );
		}
		catch (CryptoException e2) {
			throw new ApiException( 106, ExceptionUtils.getMessage( e2 ) );
		}
		finally 
		{
			//Close input stream
			closeInput();
		}
	}

	private void signData( ) {
		TextBuffer data = new TextBuffer();
		signature.clear();
		//set the generated keys into the helper engine
		setupPrivateKey();
		//set the plain signature option
		this.engine.setPlainSignature(plainEcdsaSignature);
		
		// When hashedInput is true, the hex digest is decoded to bytes before signing and the
		// signature is stored as hex; otherwise both stay raw.
		if ( hashedInput )
		{
			CryptoUtil.decodeHex( hashInput.getString(), data );
		} else {
			data.setBytes(hashInput.getBytes(), hashInput.length());
		}
		try {
			if (hashedInput)
			{
				//sign the decoded hash and hex-encode the signature
				TextBuffer sigStr = new TextBuffer();
				sigStr.setBytes(this.engine.sign( data.getBytes() ));
				CryptoUtil.encodeHex(sigStr.getBytes(), sigStr.length(), signature);
			}
			else
			{
				signature.setBytes(this.engine.sign(data.getBytes()));
			}	
		}
		catch (CryptoException t) {
			throw new ApiException( t );
		}
	}

	private boolean verifySignature()
	{
		TextBuffer data = new TextBuffer();
		TextBuffer sig = new TextBuffer();

		// The signer key is loaded before the signature check, so a missing key is reported ahead
		// of a missing signature.
		setupSignerKey(false);

		if ( signature.length() <= 0 )
		{
			throw new ApiException( 124, "HashSignature must be specified." );
		} 
		else if ( hashedInput )
		{
			CryptoUtil.decodeHex(hashInput.getString(), data);
			CryptoUtil.decodeHex(signature.getString(), sig);
		} 
		else 
		{
			data.setBytes(hashInput.getBytes(), hashInput.length());
			sig.setBytes(signature.getBytes(), signature.length());
		}

		try 
		{
			return this.engine.verify(data.getBytes(), sig.getBytes());
		} 
		catch (CryptoException t) 
		{
			throw new ApiException( t );
		}
	}
	
	private void encryptInternal()
	{
		// Encrypts inputData itself, not its digest, under the recipient key. The algorithm codes
		// and optional buffers are pushed to the engine on each call, so changes to them take
		// effect on the next run.
		checkFipsMode( false );
		
		if ( recipientKey.isEmpty() ) {
			throw new ApiException( 102, "No recipientKey specified." );
		} 
		
		KeyParams key = new KeyParams();
		recipientKey.copyTo(key);
		
		try {
			this.engine.setKey(key);
			this.engine.setHmacAlgorithm(this.hmacAlg);
			this.engine.setSymmetricAlgorithm(this.symAlg);
			this.engine.setHashAlgorithm(this.hashAlg);
			this.engine.setKdfType(this.kdfType);
			this.engine.setKdfOptionalInfo(kdfOptionalInfo.getBytes());
			this.engine.setHmacOptionalInfo(hmacOptionalInfo.getBytes());
			this.engine.setIv(iv.getBytes());			
			byte[] ciphertxt = this.engine.encrypt(inputData.getBytes());
		
			outputData.setBytes(ciphertxt);
		}
		catch( CryptoException ce ) 
		{
			throw new ApiException( ce );
		}
	}
	
	private void decryptInternal()
	{
		// Same sequence as encryptInternal, but with the private key from setupPrivateKey; the
		// plaintext replaces outputData.
		checkFipsMode( false );
		
		setupPrivateKey();
		
		try {
			this.engine.setHmacAlgorithm(this.hmacAlg);
			this.engine.setSymmetricAlgorithm(this.symAlg);
			this.engine.setHashAlgorithm(this.hashAlg);
			this.engine.setKdfType(this.kdfType);
			this.engine.setKdfOptionalInfo(kdfOptionalInfo.getBytes());
			this.engine.setHmacOptionalInfo(hmacOptionalInfo.getBytes());
			this.engine.setIv(iv.getBytes());			
			byte[] clearData = this.engine.decrypt(inputData.getBytes());
		
			outputData.setBytes(clearData);
		}
		catch( CryptoException ce ) 
		{
			throw new ApiException( ce );
		}
	}
	
	private String hashAlgorithmName( int value )
	{
		// Example: index 2, the reset default, gives SHA256; any index outside 0 to 9 gives an
		// empty name.
		switch ( value )
		{
			case 0:
				return "SHA1";
			case 1:
				return "SHA224";
			case 2:
				return "SHA256";
			case 3:
				return "SHA384";
			case 4:
				return "SHA512";
			case 5:
				return "MD2";
			case 6:
				return "MD4";
			case 7:
				return "MD5";
			case 8:
				return "MD5SHA1";
			case 9:
				return "RIPEMD160";
			default:
				return "";
		}
	}
	
	private void applyParameters() {
		// The curve name is applied before the key size, so when both are stored the key size is
		// applied last.
		if (curve.length() > 0) {
			setCurveByName(curve.getString());
		}
	
		if (keySize > 0) {
			setKeySize(keySize);
		}
	}

	private void setCurveByName(String curveName) {
		// Null or empty names are ignored; a recognised name sets both the engine curve and
		// keySize, and any other name throws error 120.
		if (curveName == null || stringLength(curveName) <= 0) {
			return;
		}
	
		TextBuffer sb = new TextBuffer();
		sb.setString(curveName);
	
		if(sb.equalsText("secp256r1")){
			setEngineMode(0);
			keySize = 256;
		}
		else if(sb.equalsText("secp384r1"))	{
			setEngineMode(1);
			keySize = 384;
		}
		else if(sb.equalsText("secp521r1"))	{
			setEngineMode(2);
			keySize = 521;
		}
		else	{
			throw new ApiException( 120, "Invalid curve." );
		}
	}

	//name of the current curve
	private String getCurveName() 
	{
		int curveIndex = getCurveIndex();
		if ( curveIndex == 0 )
		{
			return "secp256r1";
		}
		else if ( curveIndex == 1 )
		{
			return "secp384r1";
		}
		else if ( curveIndex == 2 )
		{
			return "secp521r1";
		} 
		else 
		{
			return "";
		}
	}
	
	private void setHexValue(String hexStr, TextBuffer outHex)
	{
		// Example: "0a1b" starts with two hex characters and is decoded into two bytes, while
		// "key1" fails the check and is kept as text.
		outHex.setString(hexStr);
		
		if(outHex.length() >= 2 && //the string contains at least 2 chars and
				CryptoUtil.isHexChar(outHex.charAt(0)) && //there is a valid hex char at the first position
				CryptoUtil.isHexChar(outHex.charAt(1)))	   //there is a valid hex char at the second position
		{
			//then trim all non hex chars-leading and ending from the string
			outHex.clear();
			CryptoUtil.decodeHex(hexStr, outHex);
		}
	}

	private void checkFipsMode( boolean useInternal )
	{
		// Every caller in this class passes false, so those operations are refused whenever
		// fipsCompliant is set.
		if ( !useInternal && fipsCompliant ) 
		{
			throw new ApiException( 101, "This operation is not supported in FIPS compliance mode." );
		}
	}
	
	private static EcEngine createEngine()
	{
		return (EcEngine) CryptoUtil.createCrypto( "ecdsa" );
	}
	
	/******************************************************************
	 * Functions for reporting processing progress to the subscriber
	 ******************************************************************/
	public void updateProgress(long length)
	{
		// Zero and negative lengths are skipped, which covers the end-of-stream result of read.
		if ( length <= 0 )
		{
			return;
		}

		bytesProcessed += length;
		
		int percents = -1;
		
		if (totalBytes > 0)
    	{
			 // Example: with totalBytes 1000 and 600 bytes processed the result is 60; multiplying
			 // before dividing keeps integer precision, and results above 100 are capped because
			 // available() may have underestimated the size.
			 percents = (int) ( (bytesProcessed * 100) / totalBytes );
			 
			 if (percents > 100)
			 {
				percents = 100;
			 }
    	}
    	
		reportProgress(bytesProcessed, percents);
	}
	
	@Override
	public void onMessage(int status, String message) 
	{
		// Forwards only when a listener was given to the constructor.
		if(this.listener != null) 
		{
			this.listener.onMessage(status, message);
		}
	}

	public void reportProgress(long bytesProcessed, int completed) 
	{
	    if(this.listener != null) 
	    {
			this.listener.onProgress(bytesProcessed, completed);
	    }
	}
	//---------------------------------------------------------------------------------------------
}
