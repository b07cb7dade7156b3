/*
 * Wraps a key ring and a single current key behind a command API: public methods pack their
 * arguments into an Object array and pass an opcode to dispatch, which unpacks them, runs the
 * matching do-method, and logs then rethrows any ApiException. Settings are read and written by
 * name through handleOption and feed key creation, signing and file loading. Progress text goes
 * out through logMessage, logVerbose and describeKey, which filter by logLevel and end in
 * sendMessage to the optional listener. Key, subkey and signature reports each send a listener
 * event and append a tab-separated row to listingOutput, which the list commands clear first and
 * return at the end.
 */
package RalviVio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * As the monitor and passphrase provider of the key ring and of every key it makes current, it
 * receives their callbacks (findKey, addSubkey, addSignature, notifyPassphraseRequest) and turns
 * them into log text, listener events and listing rows.
 */
public class GpgController extends KeyMonitor
{

	/**
	 * Opcodes that the public methods pass to dispatch. Each value selects exactly one case there,
	 * so a new command needs a constant, a case and a public wrapper.
	 */
	private final static int OPT_LIST_KEYS = 0;
	private final static int OPT_CREATE_KEYRING = 1;
	private final static int OPT_GENERATE_KEY = 2;
	private final static int OPT_REMOVE_KEY = 3;
	private final static int OPT_CREATE_KEY = 4;
	private final static int OPT_ADD_USER_ID = 5;
	private final static int OPT_EXPORT_SECRET_KEY = 6;
	private final static int OPT_SIGN_USER_ID = 7;
	private final static int OPT_SET_KEY_EXPIRATION = 8;
	private final static int OPT_SET_PASSPHRASE = 9;
	private final static int OPT_EXPORT_PUBLIC_KEY = 10;
	private final static int OPT_LIST_SIGNATURES = 11;
	private final static int OPT_LIST_SUBKEYS = 12;
	private final static int OPT_RESET = 13;
	private final static int OPT_IMPORT_KEY_FILE = 14;
	private final static int OPT_VERIFY_PASSPHRASE = 15;
	private final static int OPT_IMPORT_KEY = 16;
	private final static int OPT_REVOKE_KEY = 17;
	private final static int OPT_ADD_REVOKER = 18;

	/**
	 * Thresholds that logMessage, logVerbose and describeKey compare against logLevel.
	 */
	private final static int LOG_DEFAULT = 1;
	private final static int LOG_VERBOSE = 2;
	private final static int LOG_ALL = 3;

	/**
	 * Not null after construction, because setCurrentKey replaces null with a fresh empty PgpKey.
	 * Whether a key is really present is therefore decided by hasPublicKey and hasSecretKey, not
	 * by a null check.
	 */
	private PgpKey currentKey;
	/**
	 * Holds the path last passed to loadKeyring, including an empty one; getKeyName returns it and
	 * doReset clears it.
	 */
	private TextBuffer currentKeyName = new TextBuffer();
	private KeyRing keyring = new KeyRing();
	/**
	 * Shared output for the list commands: doListKeys, doListSignatures and doListSubkeys clear
	 * it, rows are appended by printRow during the run, and its text becomes the return value.
	 */
	private TextBuffer listingOutput = new TextBuffer();
	/**
	 * Holds the ASCII-armored revocation produced by the last doRevokeKey; it is cleared at the
	 * start of each revoke, so a failed revoke leaves it empty.
	 */
	private TextBuffer revocationOutput = new TextBuffer();

	/**
	 * Bit length passed to keyring.createKey; it also chooses the auto-selected hash strength in
	 * doCreateKey.
	 */
	private int keySize;
	/**
	 * A value of 0 or less means the subkey takes keySize, as the conditional in doCreateKey
	 * shows.
	 */
	private int subkeySize;
	private int keyUsage;
	private TextBuffer signatureHashAlgorithm = new TextBuffer();
	private TextBuffer keyEncryptionAlgorithm = new TextBuffer();
	private TextBuffer publicKeyAlgorithm = new TextBuffer();
	private int keyValidityTime;
	private int logLevel;
	/**
	 * Passed to both import paths of the key ring to decide how much of the imported data is kept.
	 */
	private boolean importAllKeys;
	private TextBuffer publicKeyringFile = new TextBuffer();
	private TextBuffer secretKeyringFile = new TextBuffer();
	private boolean autoSelectSignatureHash;
	/**
	 * Set only through the RevocationCode option and forwarded to addUserIdWithExpiry when
	 * revoking.
	 */
	private int revocationCode;
	private TextBuffer revocationReason = new TextBuffer();

	/**
	 * Stays null when the constructor's listener argument is not a GpgEventListener; every notify
	 * method and sendMessage then does nothing.
	 */
	private GpgEventListener listener = null;

	/**
	 * Field initializers run after super(options) returns, so the buffers exist before
	 * initDefaults fills them. The current key is wired to this controller last, so its callbacks
	 * land on a fully set-up object.
	 */
	public GpgController(Object listener, Object options)
	{
		super(options);
		if (listener instanceof GpgEventListener)
		{
			this.listener = (GpgEventListener)listener;
		}
		initDefaults();
		keyring.setMonitor(this);
		currentKey = new PgpKey();
		currentKey.setMonitor(this);
		currentKey.setPassphraseProvider(this);
	}

	public PgpKey getCurrentKey()
	{
		return currentKey;
	}

	/**
	 * A null key becomes a new empty PgpKey, and either way the key is rewired so its messages and
	 * passphrase prompts come back to this controller. Every assignment to currentKey in this
	 * class goes through here.
	 */
	public void setCurrentKey(PgpKey key)
	{
		currentKey = (key != null ? key : new PgpKey());
		currentKey.setMonitor(this);
		currentKey.setPassphraseProvider(this);
	}

	public String getKeyName()
	{
		return currentKeyName.getText();
	}

	/**
	 * Not run through dispatch, so an ApiException thrown while loading is not logged by it unless
	 * the caller is importKeyFile. The old keys are dropped first, so a failed load leaves the
	 * ring empty.
	 */
	public void loadKeyring(String keyringPath)
	{
		PgpKey defaultKey;

		keyring.clearKeys();
		// With no path and both ring file names left at their defaults, nothing is loaded and only
		// an empty current key is set.
		if (PgpUtil.isEmpty(keyringPath) && publicKeyringFile.equals("pubring.gpg") && secretKeyringFile.equals("secring.gpg"))
		{
			setCurrentKey(null);
		}
		else
		{
			keyring.loadFiles(keyringPath, publicKeyringFile.getText(), secretKeyringFile.getText());
			// The "*" pattern picks a default key from the loaded files; if none is found
			// setCurrentKey turns the null into an empty key.
			defaultKey = keyring.findKey("*");
			setCurrentKey(defaultKey);
		}
		// Stored even when loading took the empty branch, so getKeyName then returns the empty
		// path.
		currentKeyName.setText(keyringPath);
	}

	/**
	 * Returns the tab-separated rows built while listing; with an empty key ring the result is an
	 * empty string.
	 */
	public String listKeys()
	{
		return dispatch(OPT_LIST_KEYS, null);
	}

	public void createKeyring(String keyringPath)
	{
		dispatch(OPT_CREATE_KEYRING, new Object[]{keyringPath});
	}

	/**
	 * The first argument reaches doGenerateKey as the keyring path and the second as the key name
	 * to import and select.
	 */
	public void generateKey(String keyName, String userId)
	{
		dispatch(OPT_GENERATE_KEY, new Object[]{keyName, userId});
	}

	public void importKey(byte[] data, String userId)
	{
		// Read before dispatch, so a null array fails here with a NullPointerException that
		// dispatch never logs.
		int length = data.length;

		dispatch(OPT_IMPORT_KEY, new Object[]{data, (Integer)length, userId});
	}

	public void removeKey(String keyId)
	{
		dispatch(OPT_REMOVE_KEY, new Object[]{keyId});
	}

	public void createKey(String userId, String passphrase)
	{
		dispatch(OPT_CREATE_KEY, new Object[]{userId, passphrase});
	}

	public void importKeyFile(String keyFilePath)
	{
		dispatch(OPT_IMPORT_KEY_FILE, new Object[]{keyFilePath});
	}

	public void addUserId(String userId)
	{
		dispatch(OPT_ADD_USER_ID, new Object[]{userId});
	}

	public void exportSecretKey(String filePath, boolean armored)
	{
		dispatch(OPT_EXPORT_SECRET_KEY, new Object[]{filePath, (Boolean)armored});
	}

	public void signUserId(String userId, String issuerKeyId)
	{
		dispatch(OPT_SIGN_USER_ID, new Object[]{userId, issuerKeyId});
	}

	public void setKeyExpiration(int seconds)
	{
		dispatch(OPT_SET_KEY_EXPIRATION, new Object[]{(Integer)seconds});
	}

	public void setPassphrase(String passphrase)
	{
		dispatch(OPT_SET_PASSPHRASE, new Object[]{passphrase});
	}

	public void exportPublicKey(String filePath, boolean armored)
	{
		dispatch(OPT_EXPORT_PUBLIC_KEY, new Object[]{filePath, (Boolean)armored});
	}

	public String listSignatures()
	{
		return dispatch(OPT_LIST_SIGNATURES, null);
	}

	public String listSubkeys()
	{
		return dispatch(OPT_LIST_SUBKEYS, null);
	}

	/**
	 * doVerifyPassphrase returns "TRUE" on success and "" otherwise, so a non-empty result means
	 * the passphrase matched.
	 */
	public boolean checkPassphrase(String passphrase)
	{
		String result  = dispatch(OPT_VERIFY_PASSPHRASE, new Object[]{passphrase});
		return (result.length() > 0);
	}

	/**
	 * Returns the armored revocation text that doRevokeKey leaves in revocationOutput.
	 */
	public String revokeKey(String keyId)
	{
		return dispatch(OPT_REVOKE_KEY, new Object[]{keyId});
	}

	public void addRevoker(String keyId)
	{
		dispatch(OPT_ADD_REVOKER, new Object[]{keyId});
	}

	public void reset()
	{
		dispatch(OPT_RESET, null);
	}

	/**
	 * Each name is either queried, returning the value as text, or set, returning "". Names
	 * matched only for queries fall through when set and end up in super.handleOption.
	 */
	@Override
	protected String handleOption(AttributeRequest attr) throws ApiException
	{
		if (attr.hasName("PublicKeyLength"))
		{
			if (attr.isQuery())
			{
				return "" + keySize;
			}
			keySize = attr.getInt();
		}
		else if (attr.hasName("DSAPublicSubKeyLength"))
		{
			if (attr.isQuery())
			{
				return "" + subkeySize;
			}
			subkeySize = attr.getInt();
		}
		else if (attr.hasName("KeyUsage"))
		{
			if (attr.isQuery())
			{
				return "" + keyUsage;
			}
			keyUsage = attr.getInt();
		}
		else if (attr.hasName("PublicKeySignatureHashAlgorithm"))
		{
			if (attr.isQuery())
			{
				return signatureHashAlgorithm.getText();
			}
			signatureHashAlgorithm.setText(attr.getString());
		}
		else if (attr.hasName("KeyEncryptionAlgorithm"))
		{
			if (attr.isQuery())
			{
				return keyEncryptionAlgorithm.getText();
			}
			keyEncryptionAlgorithm.setText(attr.getString());
		}
		else if (attr.hasName("PublicKeyAlgorithm"))
		{
			if (attr.isQuery())
			{
				return publicKeyAlgorithm.getText();
			}
			publicKeyAlgorithm.setText(attr.getString());
		}
		else if (attr.hasName("KeyValidityTime"))
		{
			if (attr.isQuery())
			{
				return "" + keyValidityTime;
			}
			keyValidityTime = attr.getInt();
		}
		else if (attr.hasName("RawKeyData") && attr.isQuery())
		{
			TextBuffer buf = new TextBuffer();
			appendState(buf);
			return buf.getText();
		}
		else if (attr.hasName("ImportAllKeys"))
		{
			if (attr.isQuery())
			{
				return "" + importAllKeys;
			}
			importAllKeys = attr.getBoolean();
		}
		else if (attr.hasName("PublicKeyringFile"))
		{
			if (attr.isQuery())
			{
				return publicKeyringFile.getText();
			}
			publicKeyringFile.setText(attr.getString());
		}
		else if (attr.hasName("SecretKeyringFile"))
		{
			if (attr.isQuery())
			{
				return secretKeyringFile.getText();
			}
			secretKeyringFile.setText(attr.getString());
		}
		else if (attr.hasName("VersionHeader"))
		{
			if (attr.isQuery())
			{
				return PgpUtil.getVersionHeader();
			}
			PgpUtil.setVersionHeader(attr.getString());
		}
		else if (attr.hasName("KeyIdLength"))
		{
			if (attr.isQuery())
			{
				return "" + PgpUtil.keyIdLength;
			}
			// Only 8 is kept as given; any other number, for example 16 or 0, is stored as 4.
			PgpUtil.keyIdLength = (attr.getInt() == 8 ? 8 : 4);
		}
		else if (attr.hasName("KeyPreferredSymmetricAlgorithms") && attr.isQuery())
		{
			TextBuffer buf = new TextBuffer();
			getCurrentKey().writeSecretFlags(buf);
			return PgpUtil.formatPreferenceList(11, buf.getBytes());
		}
		else if (attr.hasName("KeyPreferredHashAlgorithms") && attr.isQuery())
		{
			TextBuffer buf = new TextBuffer();
			getCurrentKey().writeSecretExtra(buf);
			return PgpUtil.formatPreferenceList(21, buf.getBytes());
		}
		else if (attr.hasName("KeyPreferredCompressionAlgorithms") && attr.isQuery())
		{
			TextBuffer buf = new TextBuffer();
			getCurrentKey().writeSecretDetails(buf);
			return PgpUtil.formatPreferenceList(22, buf.getBytes());
		}
		else if (attr.hasName("LogLevel"))
		{
			if (attr.isQuery())
			{
				return "" + logLevel;
			}
			logLevel = attr.getInt();
		}
		else if (attr.hasName("PreferredSymmetricAlgorithms"))
		{
			byte[] prefs;

			if (attr.isQuery())
			{
				return ByteUtil.bytesToString(ByteUtil.toPreferenceArray(8, PgpUtil.getSymmetricAlgorithms()));
			}
			// The string is converted to bytes, decoded with 8 as the first argument, and the
			// decoded array's own length is passed on as the count.
			prefs = ByteUtil.decodePreferences(8, ByteUtil.stringToBytes(attr.getString()));
			PgpUtil.setSymmetricAlgorithms(prefs, prefs.length);
		}
		else if (attr.hasName("PreferredHashAlgorithms"))
		{
			byte[] prefs;

			if (attr.isQuery())
			{
				return ByteUtil.bytesToString(ByteUtil.toPreferenceArray(8, PgpUtil.getHashAlgorithms()));
			}
			prefs = ByteUtil.decodePreferences(8, ByteUtil.stringToBytes(attr.getString()));
			PgpUtil.setHashAlgorithms(prefs, prefs.length);
		}
		else if (attr.hasName("PreferredCompressionAlgorithms"))
		{
			byte[] prefs;

			if (attr.isQuery())
			{
				return ByteUtil.bytesToString(ByteUtil.toPreferenceArray(8, PgpUtil.getCompressionAlgorithms()));
			}
			prefs = ByteUtil.decodePreferences(8, ByteUtil.stringToBytes(attr.getString()));
			PgpUtil.setCompressionAlgorithms(prefs, prefs.length);
		}
		else if (attr.hasName("AutoSelectDSASignatureHashAlgorithm") || attr.hasName("EnsureValidDSASignatureHashAlgorithm"))
		{
			if (attr.isQuery())
			{
				return "" + autoSelectSignatureHash;
			}
			autoSelectSignatureHash = attr.getBoolean();
		}
		else if (attr.hasName("Revoker") && attr.isQuery())
		{
			return getCurrentKey().getPublicDetails();
		}
		else if (attr.hasName("RevocationCode"))
		{
			if (attr.isQuery())
			{
				return "" + getCurrentKey().getPublicBits();
			}
			revocationCode = attr.getInt();
		}
		else if (attr.hasName("RevocationReason"))
		{
			if (attr.isQuery())
			{
				return getCurrentKey().getPublicInfo();
			}
			revocationReason.setText(attr.getString());
		}
		else if (attr.hasName("UseFipsCompliantAlgorithms"))
		{
			if (attr.isQuery())
			{
				return "" + PgpUtil.isFipsCompliant();
			}
			// Turning the flag on also replaces a CAST5 key encryption setting with AES128;
			// turning it off later does not restore CAST5.
			PgpUtil.setFipsCompliant(attr.getBoolean());
			if (PgpUtil.isFipsCompliant() && keyEncryptionAlgorithm.contentEquals("CAST5"))
			{
				keyEncryptionAlgorithm.setText("AES128");
			}
		}
		else if (attr.hasName("ContinueOnInvalidKey"))
		{
			if (attr.isQuery())
			{
				// Reads and writes the key ring's strict-mode flag directly, with no inversion.
				return "" + keyring.isStrictMode();
			}
			keyring.setStrictMode(attr.getBoolean());
		}
		else
		{
			// Any name not matched above, including a query-only name used as a setter, is handled
			// by the base class.
			return super.handleOption(attr);
		}
		return "";
	}

	/**
	 * The casts assume the argument layout built by the matching public wrapper; a mismatch fails
	 * with ClassCastException, which is not an ApiException and so is neither logged nor wrapped.
	 * Modes without a case return "".
	 */
	private String dispatch(int mode, Object[] params) throws ApiException
	{
		String result = "";
		ApiException error = null;

		try
		{
			switch (mode)
			{
			case OPT_LIST_KEYS:
				result = doListKeys();
				break;
			case OPT_CREATE_KEYRING:
				doCreateKeyring((String)params[0]);
				break;
			case OPT_GENERATE_KEY:
				doGenerateKey((String)params[0], (String)params[1]);
				break;
			case OPT_IMPORT_KEY:
				doImportKey((byte[])params[0], ((Integer)params[1]).intValue(), (String)params[2]);
				break;
			case OPT_REMOVE_KEY:
				doRemoveKey((String)params[0]);
				break;
			case OPT_CREATE_KEY:
				doCreateKey((String)params[0], (String)params[1]);
				break;
			case OPT_ADD_USER_ID:
				doAddUserId((String)params[0]);
				break;
			case OPT_EXPORT_SECRET_KEY:
				doExportSecretKey((String)params[0], ((Boolean)params[1]).booleanValue());
				break;
			case OPT_SIGN_USER_ID:
				doSignUserId((String)params[0], (String)params[1]);
				break;
			case OPT_SET_KEY_EXPIRATION:
				doSetKeyExpiration(((Integer)params[0]).intValue());
				break;
			case OPT_SET_PASSPHRASE:
				doSetPassphrase((String)params[0]);
				break;
			case OPT_EXPORT_PUBLIC_KEY:
				doExportPublicKey((String)params[0], ((Boolean)params[1]).booleanValue());
				break;
			case OPT_LIST_SIGNATURES:
				result = doListSignatures();
				break;
			case OPT_LIST_SUBKEYS:
				result = doListSubkeys();
				break;
			case OPT_RESET:
				doReset();
				break;
			// Unlike the other cases, this runs the public loadKeyring, treating the file path as
			// the keyring path.
			case OPT_IMPORT_KEY_FILE:
				loadKeyring((String)params[0]);
				break;
			case OPT_VERIFY_PASSPHRASE:
				result = doVerifyPassphrase((String)params[0]);
				break;
			case OPT_REVOKE_KEY:
				result = doRevokeKey((String)params[0]);
				break;
			case OPT_ADD_REVOKER:
				doAddRevoker((String)params[0]);
				break;
			default:
				break;
			}
		}
		catch (ApiException e)
		{
			// Kept so the finally block can report it once through logError, which also raises
			// onError on the listener.
			error = e;
		}
		finally
		{
			// report the failure before passing it on to the caller
			if (error != null)
			{
				logError(error.getCode(), error.getMessage());
				throw error;
			}
		}
		return result;
	}

	/**
	 * Each key's three text fields are written into reused buffers, so they are cleared first to
	 * stop one key's text leaking into the next.
	 */
	private String doListKeys()
	{
		TextBuffer userId = new TextBuffer();
		TextBuffer keyId = new TextBuffer();
		TextBuffer fingerprint = new TextBuffer();
		Vector keys;
		PgpKey key;
		int i;

		listingOutput.clear();
		logMessage("Listing keys from current keyring");
		keys = keyring.getKeys();
		for (i = 0; i < keys.size(); i++)
		{
			key = (PgpKey)keys.get(i);
			userId.clear();
			keyId.clear();
			fingerprint.clear();
			key.writeTrust(userId);
			key.writeKeyFlags(keyId);
			key.writeFingerprint(fingerprint);
			// logFoundKey logs, notifies the listener and appends one row per key to
			// listingOutput; describeKey adds log text only.
			logFoundKey(userId.getText(), keyId.getText(), fingerprint.getText(), key.hasSecretKey(), key.getAlgorithmName(), key.getKeySize());
			describeKey(key, true, true);
		}
		logMessage("Finished key listing");
		return listingOutput.getText();
	}

	private void doCreateKeyring(String keyringPath)
	{
		keyring.saveKeyring(keyringPath, publicKeyringFile.getText(), secretKeyringFile.getText());
	}

	/**
	 * The name is placed in a buffer because importKey may rewrite it; the rewritten text is then
	 * used to look up and select the imported key.
	 */
	private void doGenerateKey(String keyringPath, String keyName)
	{
		TextBuffer buf = new TextBuffer();
		PgpKey key;

		buf.setText(keyName);
		// Reads from the given path using the configured public and secret ring file names, with
		// importAllKeys deciding how much is taken.
		keyring.importKey(keyringPath, publicKeyringFile.getText(), secretKeyringFile.getText(), buf, importAllKeys);
		key = keyring.findKey(buf.getText());
		setCurrentKey(key);
		if (currentKey != null)
		{
			logVerbose("Current key:");
			describeKey(currentKey, true, true);
		}
	}

	/**
	 * Works like doGenerateKey but takes the key material from the byte array, reading the given
	 * number of bytes.
	 */
	private void doImportKey(byte[] data, int length, String keyName)
	{
		TextBuffer buf = new TextBuffer();
		PgpKey key;

		buf.setText(keyName);
		keyring.importKeyData(data, length, buf, importAllKeys);
		key = keyring.findKey(buf.getText());
		setCurrentKey(key);
		if (currentKey != null)
		{
			logVerbose("Current key:");
			describeKey(currentKey, true, true);
		}
	}

	/**
	 * Membership is tested before deletion, since the current key must be replaced only when it
	 * held the removed id or user id.
	 */
	private void doRemoveKey(String keyId)
	{
		boolean resetCurrent = false;

		if (currentKey != null)
		{
			resetCurrent = currentKey.containsKey(keyId) || currentKey.containsKeyId(keyId);
		}
		keyring.deleteKey(keyId);
		if (resetCurrent)
		{
			// Picks any remaining key; if none is left, setCurrentKey makes an empty one.
			setCurrentKey(keyring.findKey("*"));
		}
	}

	/**
	 * Builds a key from the stored settings and makes it current. The hash name is adjusted first
	 * when auto-selection is on.
	 */
	private void doCreateKey(String userId, String passphrase)
	{
		TextBuffer buf = new TextBuffer();

		logMessage("Starting to create key");

		buf.append(signatureHashAlgorithm);
		if (autoSelectSignatureHash)
		{
			// Strength follows keySize: below 2048 gives 160, 2048 to 3071 gives 224, 3072 or more
			// gives 256. With the default keySize 1024 the request is 160.
			int bitStrength = 160;

			if (keySize >= 3072)
			{
				bitStrength = 256;
			}
			else if (keySize >= 2048)
			{
				bitStrength = 224;
			}

			// The configured name is turned into an id, selectSignatureHash picks one suited to
			// the algorithm and strength, and the id is turned back into a name.
			buf.setText(PgpUtil.hashNameFromId(PgpUtil.selectSignatureHash(publicKeyAlgorithm.getText(), bitStrength, PgpUtil.hashIdFromName(buf.getText()))));
			if (!buf.contentEquals(signatureHashAlgorithm.getText()))
			{
				TextBuffer msg = new TextBuffer();
				msg.setText("Auto change signature hash algorithm to \"");
				msg.append(buf.getText());
				msg.append("\"");
				logMessage(msg.getText());
			}
		}

		// A subkey size of 0 or less falls back to keySize, and keyValidityTime, 365 by default,
		// is turned into an expiration by PgpUtil.expirationTime.
		setCurrentKey(keyring.createKey(userId, passphrase
										, keySize
										, (subkeySize > 0 ? subkeySize : keySize)
										, keyUsage
										, buf.getText()
										, keyEncryptionAlgorithm.getText()
										, publicKeyAlgorithm.getText()
										, PgpUtil.expirationTime(keyValidityTime)));
	}

	/**
	 * Order of checks: secret key present, hash auto-selection, user id syntax (error 121), then
	 * hash support (error 126). The message is logged before any check, so a failing call still
	 * shows the attempt.
	 */
	private void doAddUserId(String userId)
	{
		TextBuffer msg = new TextBuffer();
		byte hash;

		msg.setText("Adding user id \"");
		msg.append(userId);
		msg.append("\" to current key");
		logMessage(msg.getText());

		if (currentKey == null)
		{
			throw new ApiException(114, "The key is empty.");
		}
		if (!currentKey.hasSecretKey())
		{
			throw new ApiException(114, "The secret key is not available in the current key.");
		}

		// The same hash selection block appears in doSignUserId, doRevokeKey and doAddRevoker; a
		// change to the rule must be made in all four.
		hash = PgpUtil.hashIdFromName(signatureHashAlgorithm.getText());
		if (autoSelectSignatureHash)
		{
			byte selected = PgpUtil.selectSignatureHash(currentKey.getAlgorithmName()
														, currentKey.getBitStrength()
														, hash);
			if (selected != hash)
			{
				hash = selected;
				msg.setText("Auto change signature hash algorithm to \"");
				msg.append(PgpUtil.hashNameFromId(hash));
				msg.append("\"");
				logMessage(msg.getText());
			}
		}
		if (!PgpUtil.isValidUserId(userId))
		{
			throw new ApiException(121, PgpUtil.getErrorMessage(121));
		}
		if (!PgpUtil.isHashSupported(HashTables.hashAlgorithms, 7, hash))
		{
			msg.setText("Unsupported hash: ");
			msg.append(PgpUtil.hashNameFromId(hash));
			msg.append(".");
			throw new ApiException(126, msg.getText());
		}

		currentKey.addUserId(userId, hash);
		logVerbose("Current key:");
		describeKey(currentKey, true, true);
		logMessage("The user id is added to current key");
	}

	/**
	 * Needs the secret part; it is written as binary, then optionally armored, and the file is
	 * overwritten by writeFile.
	 */
	private void doExportSecretKey(String filePath, boolean armored)
	{
		TextBuffer msg = new TextBuffer();
		TextBuffer data = new TextBuffer();

		msg.setText("Exporting current secret key to \"");
		msg.append(filePath);
		msg.append("\" ");
		msg.append(armored ? "with" : "without");
		msg.append(" ASCII armor");
		logMessage(msg.getText());

		if (currentKey == null)
		{
			throw new ApiException(114, "The key is empty.");
		}
		if (!currentKey.hasSecretKey())
		{
			throw new ApiException(114, "The secret key is not available in the current key.");
		}

		logVerbose("Exporting current key");
		// secretOrCreate supplies the secret packet material that exportBinary serializes into
		// data.
		KeyExporter.exportBinary(currentKey.secretOrCreate(), data);
		describeKey(currentKey, true, true);
		if (armored)
		{
			TextBuffer temp = new TextBuffer();

			logVerbose("Starting ASCII armor encoding");
			// Armors with type 2, while public key and revocation exports use type 1.
			ArmorEncoder.encode(temp, data.getBytes(), data.length(), 2);
			data = temp;
			logVerbose("Finished ASCII armor encoding");
		}

		writeFile(filePath, data);
		logMessage("Finished exporting secret key");
	}

	/**
	 * The user id must exist on the current key unless it contains "*". The issuer, found in the
	 * key ring, must hold a secret key, and only the current key is certified.
	 */
	private void doSignUserId(String userId, String issuerKeyId)
	{
		TextBuffer msg = new TextBuffer();

		TextBuffer target = new TextBuffer();
		byte hash;

		msg.setText("Signing user id \"");
		msg.append(userId);
		msg.append("\" of current key by key \"");
		msg.append(issuerKeyId);
		msg.append("\"");
		logMessage(msg.getText());

		if (currentKey == null)
		{
			throw new ApiException(114, "The key is empty.");
		}

		hash = PgpUtil.hashIdFromName(signatureHashAlgorithm.getText());
		if (autoSelectSignatureHash)
		{
			byte selected = PgpUtil.selectSignatureHash(currentKey.getAlgorithmName()
														, currentKey.getBitStrength()
														, hash);
			if (selected != hash)
			{
				hash = selected;
				msg.setText("Auto change signature hash algorithm to \"");
				msg.append(PgpUtil.hashNameFromId(hash));
				msg.append("\"");
				logMessage(msg.getText());
			}
		}
		if (!PgpUtil.isHashSupported(HashTables.hashAlgorithms, 7, hash))
		{
			msg.setText("Unsupported hash: ");
			msg.append(PgpUtil.hashNameFromId(hash));
			msg.append(".");
			throw new ApiException(126, msg.getText());
		}

		target.setText(userId);
		// A user id with "*" skips the existence check and is passed to certifyUserId as is.
		if (!target.contains("*"))
		{
			if (!currentKey.containsKey(userId))
			{
				throw new ApiException(114, "The UserId does not exist in the current key.");
			}
		}

		// The issuer must hold a secret key, and it gets this controller as listener and
		// passphrase provider so its passphrase prompt is reported here.
		PgpKey issuer = keyring.findKey(issuerKeyId);
		if (issuer != null && issuer.hasSecretKey())
		{
			logVerbose("Issuer key:");
			describeKey(issuer, true, true);
			issuer.setMonitor(this);
			issuer.setPassphraseProvider(this);
			currentKey.certifyUserId(userId, issuer, hash);
			logVerbose("Current key:");
			describeKey(currentKey, true, true);
			logMessage("Finished signing user id");
		}
		else
		{
			throw new ApiException(114, "The secret key is not available in the issuer key.");
		}
	}

	/**
	 * The new expiration is taken in seconds and applied by the key itself; a secret key is
	 * needed.
	 */
	private void doSetKeyExpiration(int seconds)
	{
		if (currentKey == null)
		{
			throw new ApiException(114, "The key is empty.");
		}
		if (!currentKey.hasSecretKey())
		{
			throw new ApiException(114, "The secret key is not available in the current key.");
		}

		currentKey.changeExpiration(seconds);
		logVerbose("Current key:");
		describeKey(currentKey, true, true);
	}

	private void doSetPassphrase(String passphrase)
	{
		// The empty check comes before the key checks, so an empty passphrase gives error 122 even
		// when there is no key.
		if (PgpUtil.isEmpty(passphrase))
		{
			throw new ApiException(122, PgpUtil.getErrorMessage(122));
		}

		if (currentKey == null)
		{
			throw new ApiException(114, "The key is empty.");
		}
		if (!currentKey.hasSecretKey())
		{
			throw new ApiException(114, "The secret key is not available in the current key.");
		}

		currentKey.changePassphrase(passphrase);
	}

	/**
	 * A key holding only a secret part is still exported, because publicOrCreate supplies the
	 * public part.
	 */
	private void doExportPublicKey(String filePath, boolean armored)
	{
		TextBuffer msg = new TextBuffer();
		TextBuffer data;

		msg.setText("Exporting current public key to \"");
		msg.append(filePath);
		msg.append("\" ");
		msg.append(armored ? "with" : "without");
		msg.append(" ASCII armor");
		logMessage(msg.getText());

		// Fails with error 114 when the current key has neither a public nor a secret part.
		if (currentKey != null && (currentKey.hasPublicKey() || currentKey.hasSecretKey()))
		{
			data = new TextBuffer();
			logVerbose("Exporting current key");
			KeyExporter.exportBinary(currentKey.publicOrCreate(), data);
			describeKey(currentKey, true, true);
			if (armored)
			{
				TextBuffer temp = new TextBuffer();

				logVerbose("Starting ASCII armor encoding");
				ArmorEncoder.encode(temp, data.getBytes(), data.length(), 1);
				data = temp;
				logVerbose("Finished ASCII armor encoding");
			}

			writeFile(filePath, data);
			logMessage("Finished exporting public key");
		}
		else
		{
			throw new ApiException(114, "The key is empty.");
		}
	}

	/**
	 * describeKey only writes log text; the returned rows are those printRow appended between the
	 * clear and the return.
	 */
	private String doListSignatures()
	{
		logMessage("Listing signatures of current key");
		if (currentKey != null && (currentKey.hasPublicKey() || currentKey.hasSecretKey()))
		{
			listingOutput.clear();
			logVerbose("Current key:");
			describeKey(currentKey, true, true);
			// The rows returned come from the report callbacks this call causes, not from
			// describeKey.
			currentKey.updateAllSignatures();
			logMessage("Finished signature listing");
			return listingOutput.getText();
		}
		else
		{
			throw new ApiException(114, "The key is empty.");
		}
	}

	/**
	 * Same structure as doListSignatures, with updateUserIds driving the rows.
	 */
	private String doListSubkeys()
	{
		logMessage("Listing subkeys of current key");
		if (currentKey != null && (currentKey.hasPublicKey() || currentKey.hasSecretKey()))
		{
			listingOutput.clear();
			logVerbose("Current key:");
			describeKey(currentKey, true, true);
			currentKey.updateUserIds();
			logMessage("Finished subkey listing");
			return listingOutput.getText();
		}
		else
		{
			throw new ApiException(114, "The key is empty.");
		}
	}

	/**
	 * Returns "TRUE" or an empty string, which checkPassphrase maps to a boolean; a wrong
	 * passphrase does not throw here.
	 */
	private String doVerifyPassphrase(String passphrase)
	{
		String result = "";

		if (currentKey == null)
		{
			throw new ApiException(114, "The key is empty.");
		}
		logMessage("Starting verify passphrase of current key");
		logVerbose("Current key:");
		describeKey(currentKey, true, true);
		if (currentKey.checkPassphrase(passphrase))
		{
			result = "TRUE";
		}
		logMessage("Finished verify passphrase");
		return result;
	}

	/**
	 * The current key, with its secret part, acts as the revoker. The target is the current key
	 * when it holds the id, otherwise a key from the ring. The armored revocation is returned and
	 * also kept in revocationOutput.
	 */
	private String doRevokeKey(String keyId)
	{
		TextBuffer msg = new TextBuffer();
		TextBuffer buf;
		PgpKey target;
		byte hash;

		msg.setText("Revoking key \"");
		msg.append(keyId);
		msg.append("\" by current key");
		logMessage(msg.getText());

		revocationOutput.clear();

		if (currentKey == null)
		{
			throw new ApiException(114, "The key is empty.");
		}
		if (!currentKey.hasSecretKey())
		{
			throw new ApiException(114, "The secret key is not available in the current key.");
		}

		hash = PgpUtil.hashIdFromName(signatureHashAlgorithm.getText());
		if (autoSelectSignatureHash)
		{
			byte selected = PgpUtil.selectSignatureHash(currentKey.getAlgorithmName()
														, currentKey.getBitStrength()
														, hash);
			if (selected != hash)
			{
				hash = selected;
				msg.setText("Auto change signature hash algorithm to \"");
				msg.append(PgpUtil.hashNameFromId(hash));
				msg.append("\"");
				logMessage(msg.getText());
			}
		}
		if (!PgpUtil.isHashSupported(HashTables.hashAlgorithms, 7, hash))
		{
			msg.setText("Unsupported hash: ");
			msg.append(PgpUtil.hashNameFromId(hash));
			msg.append(".");
			throw new ApiException(126, msg.getText());
		}

		buf = new TextBuffer();
		buf.setText(keyId);
		// an empty or wildcard id means the current key itself
		if (buf.length() <= 0 || buf.contains("*"))
		{
			buf.setText(currentKey.getKeyFlagsText());
			msg.setText("Use key id \"");
			msg.append(buf.getText());
			msg.append("\"");
			logVerbose(msg.getText());
		}

		target = null;
		// Checking the current key first lets a key revoke itself without a key ring lookup.
		if (currentKey.containsKeyId(buf.getText()))
		{
			target = currentKey;
		}
		else
		{
			target = findKey(buf.getText());
		}
		if (target == null)
		{
			throw new ApiException(114, "Target key is not found.");
		}

		logVerbose("Current key:");
		describeKey(currentKey, true, true);
		// Receives the current key as issuer, the chosen id, the hash, and the stored revocation
		// code and reason.
		target.addUserIdWithExpiry(currentKey, buf.getText(), hash, revocationCode, revocationReason.getText());
		logVerbose("Revoked key:");
		describeKey(target, true, true);
		logMessage("The key is revoked");

		TextBuffer revocation = new TextBuffer();
		// The revocation is produced in binary, then armored with type 1 into revocationOutput.
		target.generateRevocation(buf.getText(), revocation);
		ArmorEncoder.encode(revocationOutput, revocation.getBytes(), revocation.length(), 1);
		return revocationOutput.getText();
	}

	/**
	 * Appoints another key from the key ring as designated revoker of the current key, which needs
	 * its secret part. A keyId that the current key itself contains is refused with error 138.
	 */
	private void doAddRevoker(String keyId)
	{
		TextBuffer msg = new TextBuffer();
		byte hash;

		msg.setText("Adding revoker \"");
		msg.append(keyId);
		msg.append("\" to current key");
		logMessage(msg.getText());

		if (currentKey == null)
		{
			throw new ApiException(114, "The key is empty.");
		}
		if (!currentKey.hasSecretKey())
		{
			throw new ApiException(114, "The secret key is not available in the current key.");
		}
		if (currentKey.containsKey(keyId))
		{
			throw new ApiException(138, "You cannot appoint a key as its own designated revoker.");
		}

		hash = PgpUtil.hashIdFromName(signatureHashAlgorithm.getText());
		if (autoSelectSignatureHash)
		{
			byte selected = PgpUtil.selectSignatureHash(currentKey.getAlgorithmName()
														, currentKey.getBitStrength()
														, hash);
			if (selected != hash)
			{
				hash = selected;
				msg.setText("Auto change signature hash algorithm to \"");
				msg.append(PgpUtil.hashNameFromId(hash));
				msg.append("\"");
				logMessage(msg.getText());
			}
		}
		if (!PgpUtil.isHashSupported(HashTables.hashAlgorithms, 7, hash))
		{
			msg.setText("Unsupported hash: ");
			msg.append(PgpUtil.hashNameFromId(hash));
			msg.append(".");
			throw new ApiException(126, msg.getText());
		}

		// Only a key ring entry is searched; error 114 follows if none matches.
		PgpKey revoker = findKey(keyId);
		if (revoker == null)
		{
			throw new ApiException(114, "Revoker public key is not found.");
		}

		logVerbose("Revoker key:");
		describeKey(revoker, true, true);
		currentKey.addRevoker(revoker, false, hash);
		logVerbose("Current key:");
		describeKey(currentKey, true, true);
		logMessage("The revoker is added to current key");
	}

	/**
	 * Leaves the settings, such as key sizes, algorithms and log level, untouched; only the key,
	 * key name, ring and output buffers are cleared.
	 */
	private void doReset()
	{
		logMessage("Resetting");
		setCurrentKey(null);
		currentKeyName.clear();
		keyring.clearKeys();
		listingOutput.clear();
		revocationOutput.clear();
		logMessage("Finished reset");
	}

	private void initDefaults()
	{
		signatureHashAlgorithm.setText("SHA256");
		// CAST5 stays the default even when FIPS mode is already on; only turning FIPS mode on
		// later through handleOption replaces it.
		keyEncryptionAlgorithm.setText("CAST5");
		publicKeyAlgorithm.setText("RSA");

		currentKeyName.clear();
		listingOutput.clear();
		revocationOutput.clear();

		publicKeyringFile.setText("pubring.gpg");
		secretKeyringFile.setText("secring.gpg");

		// Defaults: 1024-bit keys, a subkey size of 0 that means use keySize, usage flags 0x0F and
		// a validity of 365.
		keySize = 1024;
		subkeySize = 0;
		keyUsage = 0x0F;
		keyValidityTime = 365;

		// Level 1 (LOG_DEFAULT) shows only logMessage messages. 2 adds logVerbose and key
		// descriptions, 3 makes descriptions full. 0 or lower silences all messages.
		logLevel = 1;
		importAllKeys = true;
		autoSelectSignatureHash = true;
		revocationCode = 0;
		revocationReason.clear();
	}

	/**
	 * Sections are separated by header lines ending in CRLF, and the key section is added only
	 * when a current key exists.
	 */
	private void appendState(TextBuffer buf)
	{
		buf.append("=Keyring====================\r\n");
		buf.append(keyring.toString());
		if (currentKey != null)
		{
			buf.append("=Key====================\r\n");
			buf.append(currentKey.toString());
		}
	}

	/**
	 * Writes one line per row: label and value pairs joined by tabs, ended by CRLF. A row of three
	 * values gives two tabs and one CRLF.
	 */
	private void printRow(OutputRow row)
	{
		int i;

		// An empty row produces nothing, not even a blank line.
		if (row.size() <= 0)
		{
			return;
		}

		for (i = 0; i < row.size(); i++)
		{
			listingOutput.appendColumn(row.getLabel(i), row.getValue(i));
			// The tab goes only between columns, so no tab trails the last column.
			if (i < row.size() - 1)
			{
				listingOutput.append('\t');
			}
		}
		listingOutput.append("\r\n");
	}

	/**
	 * Creates or truncates the file and writes the buffer's bytes up to its length.
	 */
	private void writeFile(String filePath, TextBuffer data)
	{
		FileOutputStream out = null;

		try
		{
			out = new FileOutputStream(filePath);
			out.write(data.getBytes(), 0, data.length());
		}
		catch (IOException e)
		{
			// An I/O failure becomes an ApiException, so dispatch logs it like any other command
			// error.
			throw new ApiException(e);
		}
		finally
		{
			// A close failure is ignored so it cannot replace the result of the write.
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Lookups made through this monitor use only the controller's key ring.
	 */
	@Override
	public PgpKey findKey(String keyId)
	{
		return keyring.findKey(keyId);
	}

	/**
	 * Called outside dispatch, so it logs the error itself before throwing; on success the found
	 * key is rewired by setCurrentKey.
	 */
	@Override
	public void changeCurrentKey(String keyId)
	{
		TextBuffer msg = new TextBuffer();
		PgpKey key;

		msg.setText("Changing current key to \"");
		msg.append(keyId);
		msg.append("\"");
		logMessage(msg.getText());
		key = keyring.findKey(keyId);
		if (key == null)
		{
			logError(114, PgpUtil.getErrorMessage(114));
			throw new ApiException(114, PgpUtil.getErrorMessage(114));
		}

		logMessage("Finished changing key");
		// Runs after the finish message, so that message is sent before the current key changes.
		setCurrentKey(key);
	}

	/**
	 * Keys call this when a passphrase is needed; it only reports the request to the log and
	 * listener.
	 */
	@Override
	public void notifyPassphraseRequest(String keyName, String keyId, String[] userIds)
	{
		logPassphraseTry(keyName, keyId, userIds);
	}

	/**
	 * Key report callbacks are forwarded so each one becomes a log line, a listener event and a
	 * listing row.
	 */
	@Override
	public void addSubkey(String keyId, String fingerprint, String algoName
						, int keyLen, int keyFlags, String keyUsage
						, String created, String expiration, boolean revoked)
	{
		logFoundSubkey(keyId, fingerprint, algoName, keyLen, keyFlags
					   , keyUsage, created, expiration, revoked);
	}

	@Override
	public void addSignature(String userId, String keyId, String signerId, String algoName
						  , String hashAlgorithm, String created, int signatureClass, int validity)
	{
		logSignature(userId, keyId, signerId, algoName, hashAlgorithm, created, signatureClass, validity);
	}

	/**
	 * Sent only when logLevel is at least LOG_DEFAULT; at 0 or below nothing passes.
	 */
	@Override
	public void logMessage(String message)
	{
		if (logLevel >= LOG_DEFAULT)
		{
			sendMessage(message);
		}
	}

	@Override
	public void logVerbose(String message)
	{
		if (logLevel >= LOG_VERBOSE)
		{
			sendMessage(message);
		}
	}

	/**
	 * The full detail flag is set only at LOG_ALL or above; below LOG_VERBOSE nothing is sent.
	 */
	@Override
	public void describeKey(PgpKey key, boolean isMaster, boolean includePublic)
	{
		if (logLevel >= LOG_VERBOSE)
		{
			sendMessage(key.describe(logLevel >= LOG_ALL, isMaster, includePublic));
		}
	}

	/**
	 * Sends the full message at verbose level, then notifies the listener and adds a row with the
	 * key id in formatted form.
	 */
	protected void logSignature(String userId, String keyId, String signerId, String algoName
								, String hashAlgorithm, String created, int signatureClass, int validity)
	{
		TextBuffer temp = new TextBuffer();
		OutputRow row = new OutputRow();

		TextBuffer msg = new TextBuffer();
		msg.setText("Found signature info. User id is \"");
		msg.append(userId);
		msg.append("\", issuer key id is \"");
		msg.append(keyId);
		msg.append("\", issuer user id is \"");
		msg.append(signerId);
		msg.append("\", public key algorithm is \"");
		msg.append(algoName);
		msg.append("\", hash algorithm is \"");
		msg.append(hashAlgorithm);
		msg.append("\", creation time is \"");
		msg.append(created);
		msg.append("\", signature class is \"");
		// Classes 16 to 19 get a name; any other value leaves the quoted text empty, for example
		// class 32 gives signature class is "".
		switch (signatureClass)
		{
		case 16:
			msg.append("Generic Signature");
			break;
		case 17:
			msg.append("Personal Signature");
			break;
		case 18:
			msg.append("Casual Signature");
			break;
		case 19:
			msg.append("Positive Signature (self-signed)");
			break;
		default:
			break;
		}
		msg.append("\", validity status is \"");
		switch (validity)
		{
		case 1:
			msg.append("Invalid");
			break;
		case 2:
			msg.append("Valid");
			break;
		case 3:
			msg.append("Unknown (the issuer's public key could not be found)");
			break;
		default:
			break;
		}
		msg.append("\"");
		logVerbose(msg.getText());

		// The verbose message shows the raw key id, while the listener and the row get the id
		// after formatKeyId.
		temp.setText(keyId);
		PgpUtil.formatKeyId(temp);
		notifyListenerSignature(userId, temp.getText(), signerId, algoName, hashAlgorithm, created, signatureClass, validity);

		row.add(userId);
		row.add(temp.getText());
		row.add(signerId);
		row.add(algoName);
		row.add(hashAlgorithm);
		row.add(created);
		row.addInt(signatureClass);
		row.addInt(validity);

		printRow(row);
	}

	/**
	 * Key rows have six columns: user id, formatted key id, fingerprint, True or False for the
	 * secret key, algorithm and length.
	 */
	public void logFoundKey(String userId, String keyId, String fingerprint, boolean hasSecretKey
							, String algoName, int keyLength)
	{
		TextBuffer temp = new TextBuffer();
		OutputRow row = new OutputRow();

		TextBuffer msg = new TextBuffer();
		msg.setText("Found a key.  User id is \"");
		msg.append(userId);
		msg.append("\", key id is \"");
		msg.append(keyId);
		msg.append("\", fingerprint is \"");
		msg.append(fingerprint);
		msg.append("\", ");
		msg.append(hasSecretKey ? "has" : "no");
		msg.append(" secret key, public key algorithm is \"");
		msg.append(algoName);
		msg.append("\", key length is \"");
		msg.append(keyLength);
		msg.append("\"");
		logVerbose(msg.getText());

		temp.setText(keyId);
		PgpUtil.formatKeyId(temp);
		notifyListenerKey(userId, temp.getText(), fingerprint, hasSecretKey, algoName, keyLength);

		row.add(userId);
		row.add(temp.getText());
		row.add(fingerprint);
		row.add(hasSecretKey ? "True" : "False");
		row.add(algoName);
		row.addInt(keyLength);

		printRow(row);
	}

	/**
	 * Unlike the other report methods this adds no listing row; it only logs and notifies.
	 */
	public void logPassphraseTry(String keyName, String keyId, String[] userIds)
	{
		TextBuffer temp = new TextBuffer();

		TextBuffer msg = new TextBuffer();
		msg.setText("Trying passphrase for key(");
		msg.append(keyName);
		msg.append(", id=");
		msg.append(keyId);
		msg.append(")");
		logVerbose(msg.getText());

		temp.setText(keyId);
		PgpUtil.formatKeyId(temp);
		notifyListenerPassphrase(keyName, temp.getText(), userIds);
	}

	/**
	 * Subkey rows have eight columns; the keyUsage text goes into the log and listener event but
	 * not into the row.
	 */
	public void logFoundSubkey(String keyId, String fingerprint, String algoName, int keyLength, int keyFlags
							   , String keyUsage, String created, String expiration, boolean revoked)
	{
		TextBuffer temp = new TextBuffer();
		OutputRow row = new OutputRow();

		TextBuffer msg = new TextBuffer();
		msg.setText("Found a subkey. Key id is \"");
		msg.append(keyId);
		msg.append("\", fingerprint is \"");
		msg.append(fingerprint);
		msg.append("\", public key algorithm is \"");
		msg.append(algoName);
		msg.append("\", key length is \"");
		msg.append(keyLength);
		msg.append("\", key flags is \"");
		msg.append(keyFlags);
		msg.append("\", key usage is \"");
		msg.append(keyUsage);
		msg.append("\", creation time is \"");
		msg.append(created);
		msg.append("\", expiration time is \"");
		msg.append(expiration);
		msg.append("\", revoked is \"");
		msg.append(revoked ? "True" : "False");
		msg.append("\"");
		logVerbose(msg.getText());

		temp.setText(keyId);
		PgpUtil.formatKeyId(temp);
		notifyListenerSubkey(temp.getText(), fingerprint, algoName, keyLength, keyFlags, keyUsage, created, expiration, revoked);

		row.add(temp.getText());
		row.add(fingerprint);
		row.add(algoName);
		row.addInt(keyLength);
		row.addInt(keyFlags);
		row.add(created);
		row.add(expiration);
		row.add(revoked ? "True" : "False");

		printRow(row);
	}

	/**
	 * Also used by dispatch for every ApiException before it is rethrown.
	 */
	public void logError(int code, String message)
	{
		TextBuffer msg = new TextBuffer();
		msg.setText("Error[");
		msg.append(code);
		msg.append("]: ");
		msg.append(message);
		logMessage(msg.getText());
		// The listener's onError is called at every log level, even when logMessage suppresses the
		// text.
		onError(code, message);
	}

	/**
	 * Forwards to the listener only when one was set in the constructor.
	 */
	@Override
	public void onError(int code, String message)
	{
		if (listener != null)
		{
			listener.onError(code, message);
		}
	}

	/**
	 * The four notify methods pass their arguments on unchanged; the key id formatting happens in
	 * the callers.
	 */
	public void notifyListenerSignature(String userId, String keyId, String signerId, String algoName
										, String hashAlgorithm, String created, int signatureClass, int validity)
	{
		if (listener != null)
		{
			listener.logSignature(userId, keyId, signerId, algoName, hashAlgorithm, created, signatureClass, validity);
		}
	}

	public void notifyListenerKey(String userId, String keyId, String fingerprint, boolean hasSecretKey
								  , String algoName, int keyLength)
	{
		if (listener != null)
		{
			listener.logFoundKey(userId, keyId, fingerprint, hasSecretKey, algoName, keyLength);
		}
	}

	public void notifyListenerPassphrase(String keyName, String keyId, String[] userIds)
	{
		if (listener != null)
		{
			listener.logPassphraseTry(keyName, keyId, userIds);
		}
	}

	public void notifyListenerSubkey(String keyId, String fingerprint, String algoName, int keyLength, int keyFlags
									 , String keyUsage, String created, String expiration, boolean revoked)
	{
		if (listener != null)
		{
			listener.logFoundSubkey(keyId, fingerprint, algoName, keyLength, keyFlags, keyUsage
									, created, expiration, revoked);
		}
	}

	/**
	 * All log output ends here, so with no listener every message is dropped.
	 */
	public void sendMessage(String message)
	{
		if (listener != null)
		{
			listener.onMessage(message);
		}
	}

}
