package RalviVio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides encryption and decryption as well as signing and verifying for Smime (multipart)
 * messages.
 */
public class SmimeMessage extends BaseParams implements SmimeListener
{
	protected boolean applyB64Encoding = true;
	protected boolean noB64Encoding = false;
	protected int counter = 0;
	
	protected int mode;
	protected boolean inputOpenedHere = false;
	protected boolean outputOpenedHere = false;
	protected boolean dataSigned;
	protected boolean generateSignatureTimestamp = true;
	protected boolean detached;
	protected boolean signedDataOnly = false;
	protected boolean includeHeaders = false;
	protected boolean includeInternalHeaders = true;
	protected boolean parseInternalHeaders = true;
	protected boolean useOAEP = false;
	protected boolean useOldRSA = true;
	protected boolean usePSS = false;
	protected boolean requireOAEP = false;
	protected boolean requirePSS = false;
	protected boolean useRandomFilling = true;
	protected boolean checkRSADigestInfo = true;
	protected boolean wrapDigestInfo = true;
	private String oaepRsaHashAlgorithm = "sha256";
	private String oaepMgf1HashAlgorithm = "";
	private String oaepParams = "";

	protected Vector headers = new Vector();		
	protected Vector contentHeaders = new Vector();		
	protected Vector encryptionCerts = new Vector();		
	protected Vector verifiedCerts = new Vector();		
	protected String signatureHeader = "";
	protected String bodyText = "";
	protected String footerText = "";
	protected String cipherAlgorithm = "";
	protected String digestAlgorithm = "";
	protected int keySize;
	protected String contentTypeHeader = "";
	protected String postscriptText = "";
	protected String recipientCert = "";
	protected String recipientCertFile = "";
	protected String smimeCapabilities = "";
	protected String signatureScheme = "";
	protected String encryptionPaddingScheme = "";
	protected byte[] emptyBytes = EMPTY_BYTES;
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;

	protected MimeEncoder mimeEncoder;

	protected Certificate signingId = null;
	protected Certificate verifierId = null;
	protected Certificate encryptionId = null;
	protected Certificate decryptionId = null;
	protected Vector extraCerts = new Vector();
	protected Hashtable oidNames = new Hashtable();

	private Object helper = null;
	private SmimeListener listener = null;
	private String inputFileName;
	private byte[] inputBytes;
	private String outputFileName;
	private byte[] outputBytes;
	private InputStream activeInput;
	private OutputStream activeOutput;
	private boolean closeInputAfterProcess;
	private boolean closeOutputAfterProcess;

	/**
	 * Construct new instance with the given opener and parameters.
	 * 
	 * @param owner The opener.
	 * @param params Parameters.
	 */
	public SmimeMessage(Object owner, Object params)
	{
		super(params);

		if (owner instanceof SmimeListener) {
			listener = (SmimeListener)owner;
		}

		mimeEncoder = new MimeEncoder(null, params);
		initialize();

		OidRegistry.put(oidNames, "1.2.840.113549.1.9.1", "E");
		OidRegistry.put(oidNames, "2.5.4.3", "CN");
		OidRegistry.put(oidNames, "2.5.4.6", "C");
		OidRegistry.put(oidNames, "2.5.4.7", "L");
		OidRegistry.put(oidNames, "2.5.4.8", "S");
		OidRegistry.put(oidNames, "2.5.4.9", "STREET");
		OidRegistry.put(oidNames, "2.5.4.10", "O");
		OidRegistry.put(oidNames, "2.5.4.11", "OU");
		OidRegistry.put(oidNames, "2.5.4.12", "T");
		OidRegistry.put(oidNames, "2.5.4.17", "PostalCode");

		if (strictMode)
			useOldRSA = false; 
	}

	/**
	 * Get or set attributes for the given request.
	 * 
	 * @param request {@link AttributeRequest} containing requested attribute.
	 * @return The attribute (if a get), an empty <code>String</code> (if a set), or the
	 * result of the base class for attributes not handled here.
	 */
	@Override
	protected String handleAttribute(AttributeRequest request)
	throws ApiException
	{
		if (request.matches("GenerateSignatureTimestamp")) {
			if (!request.isGet())
				generateSignatureTimestamp = request.booleanValue();
			else
				return "" + generateSignatureTimestamp;
		}
		else if (request.matches("IncludeHeaders")) {
			if (!request.isGet()) {
				includeHeaders = request.booleanValue();
			} else
				return "" + includeHeaders;
		}
		else if (request.matches("UseRandomFilling")) {
			if (!request.isGet()) {
				useRandomFilling = request.booleanValue();
			} else
				return "" + useRandomFilling;
		}
		
		else if (request.matches("RecipientCert")) {
			if (!request.isGet())
				recipientCert = request.stringValue();
			else
				return recipientCert;
		}
		
		else if (request.matches("RecipientCertFile")) {
			if (!request.isGet())
				recipientCertFile = request.stringValue();
			else
				return recipientCertFile;
		}
		
		else if (request.matches("ApplyB64Encoding")) {
			if (!request.isGet()) {
				applyB64Encoding = request.booleanValue();
				noB64Encoding = !applyB64Encoding;
			} else
				return "" + applyB64Encoding;
		}
		else if (request.matches("ParseInternalHeaders")) {
			if (!request.isGet()) {
				parseInternalHeaders = request.booleanValue();
			} else
				return "" + parseInternalHeaders;
		}
		else if (request.matches("IncludeInternalHeaders")) {
			if (!request.isGet()) {
				includeInternalHeaders = request.booleanValue();
			} else
				return "" + includeInternalHeaders;
		}

		// Get-only
		else if (request.matches("InputMessageSigned") && request.isGet()) {
			return "" + isSignedMessage();
		}
		else if (request.matches("InputMessageEncrypted") && request.isGet()) {
			return "" + isEncryptedMessage();
		}
		
		else if (request.matches("useOAEP")) {
			if (!request.isGet())
				useOAEP = request.booleanValue();
			else
				return "" + useOAEP;
		}
		
		else if (request.matches("OAEPRSAHashAlgorithm")) {
			if (!request.isGet()) {
				setOaepRsaHashAlgorithm(request.stringValue());
				return super.handleAttribute(request);
			} else
				return "" + getOaepRsaHashAlgorithm();
		}
		else if (request.matches("OAEPMGF1HashAlgorithm")) {
			if (!request.isGet()) {
				setOaepMgf1HashAlgorithm(request.stringValue());
				return super.handleAttribute(request);
			} else
				return "" + getOaepMgf1HashAlgorithm();
		}
		else if (request.matches("OAEPParams")) {
			if (!request.isGet()) {
				setOaepParams(request.stringValue());
				return super.handleAttribute(request);
			} else
				return "" + getOaepParams();
		}
		else if (request.matches("ApplyB64Encoding")) {
			if (!request.isGet()) {
				applyB64Encoding = request.booleanValue();
				return super.handleAttribute(request);
			} else
				return "" + applyB64Encoding;
		}
		else if (request.matches("UseOldRSA")) {
			if (!request.isGet())
				useOldRSA = request.booleanValue();
			else
				return "" + useOldRSA;
		}
		else if (request.matches("UsePSS")) {
			if (!request.isGet())
				usePSS = request.booleanValue();
			else
				return "" + usePSS;
		}
		else if (request.matches("RequireOAEP")) {
			if (!request.isGet())
				requireOAEP = request.booleanValue();
			else
				return "" + requireOAEP;
		}
		else if (request.matches("RequirePSS")) {
			if (!request.isGet())
				requirePSS = request.booleanValue();
			else
				return "" + requirePSS;
		}
		else if (request.matches("CheckRSADigestInfo")) {
			if (!request.isGet())
				checkRSADigestInfo = request.booleanValue();
			else
				return "" + checkRSADigestInfo;
		}
		else if (request.matches("WrapDigestInfo")) {
			if (!request.isGet())
				setWrapDigestInfo(request.booleanValue());
			else
				return "" + getWrapDigestInfo();
		}
		else if (request.matches("CloseInputStreamAfterProcess")) {
			if (!request.isGet())
				closeInputAfterProcess = request.booleanValue();
			else
				return "" + closeInputAfterProcess;
		}
		else if (request.matches("CloseOutputStreamAfterProcess")) {
			if (!request.isGet())
				closeOutputAfterProcess = request.booleanValue();
			else
				return "" + closeOutputAfterProcess;
		}
		else if (request.matches("SMIMECapabilities") && request.isGet()) {
			return smimeCapabilities;
		}
		else if (request.matches("SignatureScheme") && request.isGet()) {
			return signatureScheme;
		}
		else if (request.matches("EncryptionPaddingScheme") && request.isGet()) {
			return encryptionPaddingScheme;
		}
		else
			return super.handleAttribute(request);

		return "";
	}

	public void setInputStream(InputStream stream) throws ApiException {
		inputStream = stream;
	}
	
	public void setOutputStream(OutputStream stream) throws ApiException {
		outputStream = stream;
	}

	
	public void addEncryptionCert(byte[] certBytes) throws ApiException {
		Certificate cert = new Certificate(certBytes);
		encryptionCerts.add(cert);
	}


	
	public void encrypt() throws ApiException {
		process(2);
	}
	public void encryptAndSign() throws ApiException {
		process(3);
	}
	public void sign() throws ApiException {
		process(4);
	}
	public void decrypt() throws ApiException {
		process(5);
	}
	public void verify() throws ApiException {
		process(6);
	}
	public void decryptAndVerify() throws ApiException {
		process(7);
	}
	public void reset() throws ApiException {
		process(1);
	}

	/**
	 * Specifies the digital id to use for signing the data.
	 */
	public void setSigningId(Certificate cert) {
		signingId = cert;
	}

	/**
	 * Specifies the digital id to use for signing the data.
	 */
	public Certificate getSigningId() {
		return signingId;
	}

	/**
	 * Specifies the digital id to use for verifying the data.
	 */
	public void setVerifierId(Certificate cert) {
		verifierId = cert;
	}

	/**
	 * Specifies the digital id to use for verifying the data.
	 */
	public Certificate getVerifierId() {
		return verifierId;
	}

	/**
	 * Whether or not to sign the data.
	 */
	public void setDataSigned(boolean dataSigned) {
		this.dataSigned = dataSigned;
	}

	/**
	 * Whether or not to sign the data.
	 */
	public boolean getDataSigned() {
		return dataSigned;
	}
	/**
	 * Whether or not to wrap the digest info block.
	 * This defaults to true.
	 */
	public void setWrapDigestInfo(boolean wrap) {
		this.wrapDigestInfo = wrap;
	}

	/**
	 * Whether or not to wrap the digest info block.
	 * This defaults to true.
	 */
	public boolean getWrapDigestInfo() {
		return wrapDigestInfo;
	}


	/**
	 * Specifies which cipher algorithm to use for the message.
	 */
	public void setCipherAlgorithm(String value) {
		cipherAlgorithm = ByteUtil.normalize(value.toUpperCase());

		// Key size implied by the algorithm name
		if (cipherAlgorithm.equals("RC2CBC40"))
			keySize  = 40;
		else if (cipherAlgorithm.equals("RC2CBC64"))
			keySize  = 64;
		else if (cipherAlgorithm.equals("RC2CBC128"))
			keySize  = 128;
		else if (cipherAlgorithm.equals("AESCBC128"))
			keySize  = 128;
		else if (cipherAlgorithm.equals("AESCBC192"))
			keySize  = 192;
		else if (cipherAlgorithm.equals("AESCBC256"))
			keySize  = 256;
		else
			keySize  = 0;

		// Convert the name to OID
		cipherAlgorithm = OidMapper.toOid(cipherAlgorithm);

		// Set the possibly variable key length
		if (cipherAlgorithm.equals("1.2.840.113549.3.2") || cipherAlgorithm.equals("2.16.840.1.101.3.4.1.2")) { // 2.16.840.1.101.3.4.1.2 is aes128-CBC
			if (keySize  == 0)
				keySize  = 128;
		}
	}

	/**
	 * Which cipher algorithm to use for the message.
	 */
	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	/**
	 * Specifies whether or not generate a detached message 
	 */
	public void setDetached(boolean detachedFlag) {
		this.detached = detachedFlag;
	}

	/**
	 * Returns whether or not the message is detached 
	 */
	public boolean getDetached() {
		return detached;
	}

	/**
	 * Specifies a user defined content-type header.
	 */
	public void setContentTypeHeader(String value) {
		contentTypeHeader = ByteUtil.normalize(value);
	}

	/**
	 * Any user defined content-type header.
	 */
	public String getContentTypeHeader() {
		return contentTypeHeader;
	}

	/**
	 * Specifies whether the PKCS7 data is PKCS7 signed data with no encryption.
	 */
	public void setSignedDataOnly(boolean signedOnly) {
		this.signedDataOnly = signedOnly;
	}

	/**
	 * Whether the PKCS7 data is PKCS7 signed data with no encryption.
	 */
	public boolean getSignedDataOnly() {
		return signedDataOnly;
	}

	/**
	 * Message headers.
	 */
	public Vector getHeaders() {
		return headers;
	}

	/**
	 * Message headers as text.
	 */
	public String getHeaderText() {
		return formatHeaders(headers);
	}

	/**
	 * Adds the given header to the list of headers.
	 */
	public void addHeader(String value) {
		HeaderList.add(headers, value);
	}

	/**
	 * Custom content headers to use.
	 */
	public Vector getContentHeaders() {
		return contentHeaders;
	}

	/**
	 * Formats headers textually.
	 */
	public String formatHeaders(Vector headers) {
		String result = "";
		for (int i = 0; i < headers.size(); i++) {
			if (((HeaderLine)headers.elementAt(i)).getName().length() > 0)
				result += ((HeaderLine)headers.elementAt(i)).getName() + ":";
			result += " " + ((HeaderLine)headers.elementAt(i)).getValue() + "\r\n";
		}

		return result;
	}

	/**
	 * Adds the given header to the list of content headers.
	 */
	public void addContentHeader(String value) {
		HeaderList.add(contentHeaders, value);
	}

	/**
	 * Textual version of the current content headers.
	 */
	public String getContentHeaderText() {
		return formatHeaders(contentHeaders);
	}

	/**
	 * Is the content type a signed content type?
	 */
	public boolean isSignedContentType()
	{
		String textHeaders = formatHeaders(contentHeaders).toLowerCase();
		if (textHeaders.indexOf("application/pkcs7-signature") != -1)
			return true;

		if (textHeaders.indexOf("application/x-pkcs7-signature") != -1)
			return true;

		if (textHeaders.indexOf("signed-data") != -1)
			return true;

		return false;
	}

	/**
	 * Is the content type an encrypted content type?
	 */
	public boolean isEnvelopedContentType()
	{
		String textHeaders = formatHeaders(contentHeaders).toLowerCase();
		if (textHeaders.toLowerCase().indexOf("enveloped-data") != -1)
			return true;

		return false;
	}

	/**
	 * Is the input message signed?
	 */
	public boolean isSignedMessage()
	{
		String textHeaders = formatHeaders(headers).toLowerCase();
		if (textHeaders.indexOf("application/pkcs7-signature") != -1)
			return true;

		if (textHeaders.indexOf("application/x-pkcs7-signature") != -1)
			return true;

		if (textHeaders.indexOf("signed-data") != -1)
			return true;

		return false;
	}

	/**
	 * Is the input message encrypted?
	 * 
	 * @return Whether or not input message is encrypted.
	 */
	public boolean isEncryptedMessage()
	{
		String textHeaders = formatHeaders(headers).toLowerCase();
		if (textHeaders.indexOf("application/pkcs7-mime") != -1)
			return true;

		if (textHeaders.indexOf("application/x-pkcs7-mime") != -1)
			return true;

		if (textHeaders.toLowerCase().indexOf("enveloped-data") != -1)
			return true;

		return false;
	}

	/**
	 * The certificates used for encryption.
	 */
	public Vector getEncryptionCerts() {
		return encryptionCerts;
	}


	/**
	 * The certificates found while verifying.
	 */
	public Vector getVerifiedCerts() {
		return verifiedCerts;
	}



	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String value) {
		digestAlgorithm = OidMapper.toOid(ByteUtil.normalize(value.toUpperCase()));
	}

	/**
	 * Convert a vector of header lines into a textual header block.
	 */
	public String buildHeaderBlock(Vector headers) {
		String result = "";

		for (int i = 0; i  < headers.size(); i++) {
			HeaderLine currHeader = (HeaderLine)headers.elementAt(i);
			if (currHeader.getName().length() > 0)
				result += currHeader.getName() + ": ";
			result += currHeader.getValue() + "\r\n";
		}

		return result;
	}


	public void setOaepRsaHashAlgorithm(String hashAlgorithm) {
		this.oaepRsaHashAlgorithm = hashAlgorithm;
	}
	public String getOaepRsaHashAlgorithm() {
		return oaepRsaHashAlgorithm;
	}

	
	public String getOaepMgf1HashAlgorithm() {
		return oaepMgf1HashAlgorithm;
	}

	
	public void setOaepMgf1HashAlgorithm(String hashAlgorithm) {
		this.oaepMgf1HashAlgorithm = hashAlgorithm;
	}

	
	public void setOaepParams(String params) {
		this.oaepParams = params;
	}

	
	public String getOaepParams() {
		return oaepParams;
	}


	private SmimeHelper getHelper()
	{
		if (helper == null) 
		{
			helper = new SmimeHelper(this);
		}

		return (SmimeHelper)helper;
	}	 

	void restoreEmptyBytes() { emptyBytes = EMPTY_BYTES; }


	/**
	 * Restore defaults.
	 */
	public void initialize() throws ApiException
	{
		// Process defaults
		mode = 0;
		detached = true;
		dataSigned = true;

		inputBytes = EMPTY_BYTES;
		outputBytes = EMPTY_BYTES;

		headers.clear();
		contentHeaders.clear();
		encryptionCerts.clear();

		setNoop(true);
		setCipherAlgorithm("3DES");
		setDigestAlgorithm("SHA256");

		contentTypeHeader = "Content-Type: text/plain\r\n";

		inputFileName = "";
		outputFileName = "";

		closeInputAfterProcess = false;
		closeOutputAfterProcess = false;
		useRandomFilling = true;
	}

	void process(int mode) throws ApiException {
		restoreEmptyBytes();    // init retained return bytes

		// Set mode and perform action
		this.mode = mode;
		if (mode != 0 && mode != 1) {
			openStreams();
		}
		try {
			switch (mode) {
			case 0:
			case 1:
				initialize();
				return;
			case 2:
				encryptMessage();
				break;
			case 3:
				signMessage();
				break;
			case 4:
				encryptAndSignMessage();
				break;
			case 5:
				decryptMessage();
				break;
			case 6:
				verifyMessage();
				break;
			case 7:
				decryptAndVerifyMessage();
				break;
			case 8:
				sendMessage();
				break;
			}
		}
		catch (ApiException e){
			// getHelper().cleanup() releases the helper's resources; the streams opened here are
			// closed in either case.
			if (isDelegated()) {
				getHelper().cleanup();
			}
			try {
				if (inputOpenedHere) {
					activeInput.close();
					activeInput = null;
				}

				if (outputOpenedHere) {
					activeOutput.close();
					activeOutput = null;
				}
			} catch	(Exception innerException) { }
			throw e;
		}
		closeStreams();
		this.mode = 0;
	}


	/**
	 * Passes the input message with the current headers to a MessageSender.
	 */
	public void deliver() {
		process(8);
	}

	/**
	 * Passes the input message with the current headers to a MessageSender.
	 */
	public void sendMessage() {
		MessageSender messager = new MessageSender(listener);
		messager.send(buildHeaderBlock(headers), activeInput);
	}




	/**
	 * Create an encrypted Smime message.
	 */
	public void encryptMessage() throws ApiException
	{
		// Check for delegate
		if (isDelegated()) {
			getHelper().encrypt(activeInput, activeOutput, headers, contentHeaders);
			return;
		}

		// Check preconditions
		checkEncryptionCert();

		// Build headers
		Vector tempHeaders = (Vector)headers.clone();
		if (tempHeaders.size() == 0) {
			tempHeaders.add(new HeaderLine("Content-Type", "text/plain; charset=\"iso-8859-1\""));
			tempHeaders.add(new HeaderLine("Content-Transfer-Encoding", "8bit"));
		}

		contentTypeHeader = buildHeaderBlock(tempHeaders);

		EncryptionProcessor enc = new EncryptionProcessor(	
				context);
		enc.setCipherAlgorithm(cipherAlgorithm);
		enc.setKeySize(keySize);
		enc.setRecipients(encryptionCerts);
		enc.setUseOAEP(useOAEP);
		enc.setOaepRsaHashAlgorithm(getOaepRsaHashAlgorithm());
		enc.setOaepMgf1HashAlgorithm(getOaepMgf1HashAlgorithm());
		enc.setOaepParams(getOaepParams());
		enc.setUseOldRSA(useOldRSA);

		InputStream hinput = enc.process(activeInput, true, false, false, 
				includeInternalHeaders?contentTypeHeader:"", applyB64Encoding,0);

		// Write out the rest
		try {
			if (includeHeaders)
				this.activeOutput.write(ByteUtil.toBytes(enc.getHeaders()));
			else
				addContentHeader(enc.getHeaders());

			int len = 0;
			byte[] x = new byte[65536];
			while ((len = hinput.read(x)) > 0) {
				activeOutput.write(x, 0, len);
			}

		} catch (IOException e) {
			throw new ApiException(220, "Unable to encrypt stream (" +
					ExceptionUtils.getMessage(e) + ").");
		}
	}



	/**
	 * Create a multipart Smime signed message.
	 */
	public void encryptAndSignMessage() throws ApiException
	{
		// Check for delegate
		if (isDelegated()) {
			getHelper().sign(activeInput, activeOutput, headers, contentHeaders);
			return;
		}

		// Check preconditions
		checkSigningId();

		// Add headers to the mime object
		mimeEncoder.setMessageType(5);
		mimeEncoder.setBody("");
		mimeEncoder.getParts().add(new MimePart());
		mimeEncoder.getParts().add(new MimePart());
		Vector tempHeaders = (Vector)headers.clone();
		if (tempHeaders.size() == 0) {
			mimeEncoder.getPart(0).setHeaderMode(0);
			mimeEncoder.getPart(0).setContentType("text/plain");
			mimeEncoder.getPart(0).setContentTypeParams("charset=\"iso-8859-1\"");
		} else {
			mimeEncoder.getPart(0).setHeaderMode(3);
			mimeEncoder.getPart(0).setHeaderText(buildHeaderBlock(tempHeaders));
		}

		contentTypeHeader = mimeEncoder.getPart(0).getHeaderText();
		counter = 0;
		EncryptionProcessor enc = new EncryptionProcessor(	
				context);
		enc.setNoB64Encoding(noB64Encoding);
		enc.setSigningId(signingId);
		enc.setDecryptionId(decryptionId);
		enc.setDataSigned(dataSigned);
		enc.setGenerateSignatureTimestamp(generateSignatureTimestamp);
		enc.setDigestAlgorithm(digestAlgorithm);
		enc.setDetached(detached);
		enc.setSignedDataOnly(signedDataOnly);
		enc.setWrapDigestInfo(wrapDigestInfo);
		enc.setUseOldRSA(useOldRSA);
		enc.setUsePSS(usePSS);

		InputStream hinput = enc.process(activeInput, false, false, true, includeInternalHeaders?contentTypeHeader:"", applyB64Encoding,0);

		// Write out the rest
		try {
			if (includeHeaders)
				this.activeOutput.write(ByteUtil.toBytes(enc.getHeaders()));
			else
				addContentHeader(enc.getHeaders());

			int len = 0;
			byte[] x = new byte[65536];
			while ((len = hinput.read(x)) > 0) {
				activeOutput.write(x, 0, len);
			}

		} catch (IOException e) {
			throw new ApiException(220, "Unable to encrypt stream (" +
					ExceptionUtils.getMessage(e) + ").");
		}
	}

	/**
	 * Create an Smime signed and encrypted message.
	 */
	public void signMessage() throws ApiException
	{
		// Check for delegate
		if (isDelegated()) {
			getHelper().signAndEncrypt(activeInput, activeOutput, headers,
					contentHeaders);
			return;
		}

		// Build headers
		Vector tempHeaders = (Vector)headers.clone();
		if (tempHeaders.size() == 0) {
			tempHeaders.add(new HeaderLine("Content-Type", "text/plain; charset=\"iso-8859-1\""));
			tempHeaders.add(new HeaderLine("Content-Transfer-Encoding", "7bit"));
		} else if (formatHeaders(tempHeaders).indexOf("Content-Transfer-Encoding") < 0) {
			tempHeaders.add(new HeaderLine("Content-Transfer-Encoding", "8bit"));
		}

		contentTypeHeader = buildHeaderBlock(tempHeaders);

		checkEncryptionCert();
		counter = 0;
		EncryptionProcessor enc = new EncryptionProcessor(	
				context);
		enc.setNoB64Encoding(noB64Encoding);
		enc.setSigningId(signingId);
		enc.setDecryptionId(decryptionId);
		enc.setDataSigned(dataSigned);
		enc.setCipherAlgorithm(cipherAlgorithm);
		enc.setKeySize(keySize);
		enc.setGenerateSignatureTimestamp(generateSignatureTimestamp);
		enc.setDigestAlgorithm(digestAlgorithm);
		enc.setDetached(detached);
		enc.setSignedDataOnly(signedDataOnly);
		enc.setRecipients(encryptionCerts);
		enc.setUseOAEP(useOAEP);
		enc.setOaepRsaHashAlgorithm(getOaepRsaHashAlgorithm());
		enc.setOaepMgf1HashAlgorithm(getOaepMgf1HashAlgorithm());
		enc.setOaepParams(getOaepParams());
		enc.setWrapDigestInfo(wrapDigestInfo);
		enc.setUseOldRSA(useOldRSA);
		enc.setUsePSS(usePSS);

		InputStream hinput = enc.process(activeInput, true, false, true, contentTypeHeader, applyB64Encoding,0);

		// Write out the rest
		try {
			if (includeHeaders)
				this.activeOutput.write(ByteUtil.toBytes(enc.getHeaders()));
			else
				addContentHeader(enc.getHeaders());

			int len = 0;
			byte[] x = new byte[65536];
			while ((len = hinput.read(x)) > 0) {
				activeOutput.write(x, 0, len);
			}

		} catch (IOException e) {
			throw new ApiException(220, "Unable to encrypt stream (" +
					ExceptionUtils.getMessage(e) + ").");
		}
	}

	/**
	 * Decrypt an encrypted message.
	 */
	public void decryptMessage()
	{
		// Check for delegate
		if (isDelegated()) {
			getHelper().decrypt(activeInput, activeOutput, headers,
					contentHeaders);
			return;
		}

		// If input has headers, read them
		if (includeHeaders || peekForSmime()) {
			readHeaderBlock();
		}

		VerificationProcessor ver = new VerificationProcessor(listener, 
				context, activeOutput);
		ver.setUseRandomFilling(useRandomFilling);
		ver.setDecrypt(true);
		ver.setUseOldRSA(useOldRSA);
		ver.setRequireOAEP(requireOAEP);
		ver.setRequirePSS(requirePSS);
		ver.setCheckRSADigestInfo(checkRSADigestInfo);
		ver.setSigningId(signingId);
		ver.setEncryptionId(encryptionId);
		ver.setRecipientCert(recipientCert);
		ver.setRecipientCertFile(recipientCertFile);
		ver.setParseInternalHeaders(parseInternalHeaders);
		ver.process(getHeaderText(), activeInput);
		addContentHeader(ver.getHeaders());
		setCipherAlgorithm(ver.getCipherAlgorithm());
		encryptionPaddingScheme = ver.getEncryptionPaddingScheme();

		if (ver.hasFailed())
			throw new ApiException(192, "Unable to decrypt message.");
	}


	/**
	 * Verify the integrity of an Smime signed message and return the results
	 * back to the caller.
	 */
	public void verifyMessage()
	{
		// Check for delegate
		if (isDelegated()) {
			getHelper().verify(activeInput, activeOutput, headers,
					contentHeaders);
			return;
		}

		// If input has headers, read them
		if (includeHeaders || peekForSmime()) {
			readHeaderBlock();
		}

		try {
			VerificationProcessor ver = new VerificationProcessor(listener, 
					context, activeOutput);
			ver.setVerify(true);
			ver.setUseOldRSA(useOldRSA);
			ver.setRequireOAEP(requireOAEP);
			ver.setRequirePSS(requirePSS);
			ver.setCheckRSADigestInfo(checkRSADigestInfo);
			ver.setVerificationCerts(collectCertificates());
			ver.setParseInternalHeaders(parseInternalHeaders);
			ver.process(getHeaderText(), activeInput);

			addContentHeader(ver.getHeaders());
			verifierId = ver.getSignerCert();
			verifiedCerts = ver.getSignerCerts();

			smimeCapabilities = ver.getSmimeCapabilities();
		}
		catch (Exception e) {
			if (e instanceof ApiException) {
				int error = ((ApiException) e).getCode();
				if (error != 201)
					error = 196;

				throw new MessageException(e, error, 
						"Unable to verify signature: " +
						ExceptionUtils.getMessage(e));
			} else {
				throw new MessageException(e, 196, 
						"Unable to verify signature: " +
						ExceptionUtils.getMessage(e));
			}
		}
	}


	private Vector collectCertificates() {
		Vector certList = new Vector();

		// Add to the list of potential cert to verify with
		if (extraCerts != null && extraCerts.size() > 0) {
			certList.addAll(extraCerts);
		}
		if (verifierId != null) {
			certList.add(verifierId);
		}
		return certList;
	}



	/**
	 * Decrypt an encrypted and signed message and verify it.
	 */
	public void decryptAndVerifyMessage()
	{
		// Check for delegate
		if (isDelegated()) {
			getHelper().decryptAndVerify(activeInput, activeOutput, headers, contentHeaders);
			return;
		}

		// Check input requirements
		checkSigningId();

		// If input has headers, read them
		if (includeHeaders || peekForSmime()) {
			readHeaderBlock();
		}

		VerificationProcessor ver = new VerificationProcessor(listener, 
				context, activeOutput);
		ver.setUseRandomFilling(useRandomFilling);
		ver.setDecrypt(true);
		ver.setVerify(true);
		ver.setUseOldRSA(useOldRSA);
		ver.setRequireOAEP(requireOAEP);
		ver.setRequirePSS(requirePSS);
		ver.setCheckRSADigestInfo(checkRSADigestInfo);
		ver.setSigningId(signingId);
		ver.setRecipientCert(recipientCert);
		ver.setRecipientCertFile(recipientCertFile);
		ver.setVerificationCerts(collectCertificates());
		ver.process(getHeaderText(), activeInput);
		addContentHeader(ver.getHeaders());

		verifierId = ver.getSignerCert();
		verifiedCerts = ver.getSignerCerts();

		if (ver.hasFailed())
			throw new ApiException(192, "Unable to decrypt message.");
	}

	/**
	 * Checks if the input stream is a valid Smime message. 
	 */
	public boolean peekForSmime()
	{
		try {
			boolean result = false;
			PushbackInput stream = new PushbackInput(activeInput);

			byte[] buff = new byte[4096];
			int len = stream.read(buff);
			if (len > 0) {
				ByteBuffer tmp = new ByteBuffer(buff, 0, len);
				int pos = tmp.indexOf(BaseParams.HEADER_TERMINATOR);
				if (pos >= 0 && (VerificationProcessor.
						isSmimeHeader(tmp.subBytes(0, pos), true)))
					result = true;

				stream.unread(tmp.toByteArray());
			}

			activeInput = (InputStream)stream;
			return result;
		}

		catch (IOException e) {
			throw new ApiException(0, "Error reading data:" + 
					ExceptionUtils.getMessage(e));
		}
	}

	/**
	 * Read the input stream's header block and store 
	 * headers into private instance variables.
	 */
	public void readHeaderBlock()
	{
		try {
			ByteBuffer outBuffer = new ByteBuffer();

			int c = 0;
			while ((c = activeInput.read()) > -1) {
				outBuffer.append((byte) c);
				if (c == (byte)'\n') {
					c = activeInput.read();
					outBuffer.append((byte) c);
					if (c == (byte)'\r') {
						c = activeInput.read();
						outBuffer.append((byte) c);
						if (c == (byte)'\n')
							break;
					} else
						if (c == (byte)'\n')
							break;
				}
			}

			addHeader(outBuffer.asString());
		}
		catch (IOException e) {
			throw new ApiException(0, "Error reading data:" + 
					ExceptionUtils.getMessage(e));
		}
	}

	private boolean isDelegated() {
		if (!usesBuiltInEngine())
			return true;
		else
			return false;
	}




	/**
	 * Opens the input and output streams for the current operation.
	 */
	protected void openStreams() {
		if (isDelegated() && mode != 8) {
			getHelper().begin();
		}

		outputOpenedHere = false;
		inputOpenedHere = false;

		// Open the input stream as needed
		activeInput = inputStream;
		if (activeInput == null) {
			if (!ByteUtil.isEmpty(inputFileName)) {
				try {
					activeInput = new BufferedInputStream(new 
							FileInputStream(inputFileName));
				} catch (FileNotFoundException fe) {
					throw new ApiException(fe);
				}
			} else
				activeInput = new ByteArrayInputStream(inputBytes);

			inputOpenedHere = true;
		}

		// Open the output stream as needed
		activeOutput = outputStream;
		if (activeOutput == null) {
			if (!ByteUtil.isEmpty(outputFileName)) {
				try {
					activeOutput = new BufferedOutputStream(
							new FileOutputStream(
									outputFileName));
				} catch (FileNotFoundException fe) {
					throw new ApiException(fe);
				}
			} else
				activeOutput = new ByteArrayOutputStream();

			outputOpenedHere = true;
		}
	}

	/**
	 * Closes open streams and saves any byte arrays in temporary variables where they can be retrieved.
	 * @throws ApiException
	 */
	protected void closeStreams() throws ApiException 
	{
		if (isDelegated() && mode != 8) {
			getHelper().cleanup();
		}
		try {
			// Close the input if it was opened here
			if (inputOpenedHere || closeInputAfterProcess) {
				activeInput.close();
				activeInput = null;
			}

			// Collect byte array if it is in a stream
			if (outputOpenedHere && 
					mode != 8 && 
					(activeOutput instanceof ByteArrayOutputStream) == true)
				outputBytes = ((ByteArrayOutputStream)activeOutput).toByteArray();

			// Close the output
			if (outputOpenedHere || closeOutputAfterProcess) {
				activeOutput.close();
				activeOutput = null;
			}
		} catch (IOException e2) {
			throw new ApiException(0, "Error writing data (" +
					ExceptionUtils.getMessage(e2) + ").");
		}
	}



	/**
	 * Makes sure a usable digital id was specified for signing.
	 */
	protected void checkSigningId() throws ApiException
	{
		if (signingId != null && signingId.hasPrivateKey())
			return;

		throw new ApiException(222, "No digital id was specified.");
	}

	/**
	 * Make sure an encryption cert was specified.
	 */
	protected void checkEncryptionCert() throws ApiException
	{
		int nonBlankCerts = 0;
		for (int i = 0; i < encryptionCerts.size(); i++) {
			if (((Certificate)encryptionCerts.elementAt(i)).getEncoded().
					length > 0)	
				nonBlankCerts++;
		}

		if (nonBlankCerts == 0)
			throw new ApiException(199, 
			"An encryption certificate was not specified.");

	}


	@Override
	public void onProgress(int bytesProcessed, String state) {
		if (listener != null) {
			listener.onProgress(bytesProcessed, state);
		}
	}

	public void onError(String message, String info, String exceptionInfo) {
		if (listener != null) {
			listener.onError(message, info, exceptionInfo);
		}
	}

	public void onWarning(String message, String exceptionInfo) {
		if (listener != null) {
			listener.onWarning(message, exceptionInfo);
		}
	}


	/**
	 * Convenience function for accessing a header without parsing.
	 */
	public static String getHeaderValue(Vector headers, String name) {
		return Base64Util.decode(HeaderList.valueOf(HeaderList.find(headers, name)));
	}

	/**
	 * Name of file to use as input.
	 */
	public void setInputFileName(String fileName) {
		this.inputFileName = fileName;
	}

	/**
	 * Name of the file to use as input.
	 */
	public String getInputFileName() {
		return inputFileName;
	}

	/**
	 * Array of bytes to use as input.
	 */
	public void setInputBytes(byte[] bytes) {
		this.inputBytes = bytes;
	}

	/**
	 * Array of bytes to use as input.
	 */
	public byte[] getInputBytes() {
		return inputBytes;
	}

	/**
	 * Name of file to use as output.
	 */
	public void setOutputFileName(String fileName) {
		this.outputFileName = fileName;
	}


	/**
	 * Name of file to use as output.
	 */
	public String getOutputFileName() {
		return outputFileName;
	}

	public byte[] getOutputBytes() {
		return outputBytes;
	}




}
