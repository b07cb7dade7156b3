/*
 * Holds one PGP key as an optional secret half and an optional public half, each a KeyExporter,
 * plus the key ring it was looked up in. Loading builds a fresh KeyRing, fills it from files or
 * bytes, looks up an id and adopts the found key's halves. Getters and writers read whichever half
 * selectKey picks and return empty or zero when both halves are null. Most editing operations
 * unlock a secret half through getPassphrase, apply the change to each half present and, when only
 * the secret half exists, rebuild the public half from it; an optional KeyMonitor receives log
 * lines and listings.
 */
package RalviVio;

import java.util.Vector;

public class PgpKey extends AbstractKey
{	
	/**
	 * Public half; may be null, in which case publicOrCreate derives it from secretKey on demand.
	 */
	private KeyExporter publicKey;
	/**
	 * Secret half; null when only a public key was loaded, which makes every signing or editing
	 * path throw ApiException 114.
	 */
	private KeyExporter secretKey;
	/**
	 * Set by initKeyring; lookupKey and both load helpers throw ApiException 508 while it is null.
	 */
	private KeyRing keyring;
	/**
	 * Returned by getUserId and used by getPassphrase as the starting text; createKey fills it
	 * with the email.
	 */
	private TextBuffer userId = new TextBuffer();
	private KeyMonitor monitor;
	private PassphraseProvider passphraseProvider;
	/**
	 * Holds the id last used for loading or lookup, "*" after loadKeyData; getKeyId returns it.
	 */
	private TextBuffer keyIdBuffer = new TextBuffer();
	/**
	 * Reused by describe, which clears it on every call.
	 */
	private TextBuffer outputBuffer = new TextBuffer();
	
	/**
	 * Leaves both halves null, so isEmptyKey is true and the guarded getters return empty values
	 * until a load.
	 */
	public PgpKey()
	{
		publicKey = null;
		secretKey = null;
		keyring = null;
		
		monitor = null;
		passphraseProvider = null;
	}
	
	public PgpKey(String userIdString)
	{
		this(userIdString, "*");
	}
	
	public PgpKey(byte[] data)
	{
		this(data, "*");
	}
	
	/**
	 * Uses the fixed file names pubring.gpg and secring.gpg inside keyRingPath.
	 */
	public PgpKey(String keyRingPath, String userIdString)
	{
		loadKeyring(keyRingPath, "pubring.gpg", "secring.gpg", userIdString);
	}
	
	public PgpKey(String publicKeyRingPath, String secretKeyRingPath, String publicKeyRingFileName, String userIdString)
	{
		loadKeyring(publicKeyRingPath, secretKeyRingPath, publicKeyRingFileName, userIdString);
	}
					
	/**
	 * data must be non-null because its length is read here; the whole array is loaded.
	 */
	public PgpKey(byte[] data, String userIdString)
	{
		loadKeyring(data, data.length, userIdString);
	}
	
	/**
	 * Replaces any previous ring; initKeyring has to run first because the load and lookup helpers
	 * throw 508 on a null ring. When nothing matches, ApiException 114 is thrown and the halves
	 * stay unchanged, though keyIdBuffer and the ring already hold the new values.
	 */
	public void loadKeyring(String keyRingPath, String publicKeyRingFileName, String secretKeyRingFileName, String userIdString)
	{
		keyIdBuffer.setText(userIdString);
			
		initKeyring();
		loadKeyringFiles(keyRingPath, publicKeyRingFileName, secretKeyRingFileName);
			
		PgpKey key = lookupKey(userIdString);
			
		if(key == null)
			throw new ApiException(114, PgpUtil.getErrorMessage(114));
			
		copyKeys(key);
	}
	
	/**
	 * Same sequence as the file variant, reading keyLength bytes of data as the ring.
	 */
	public void loadKeyring(byte[] data, int keyLength, String userIdString)
	{
		keyIdBuffer.setText(userIdString);
		
		initKeyring();
		loadKeyringData(data, keyLength);
		
		PgpKey key = lookupKey(userIdString);
		
		if(key == null)
			throw new ApiException(114, PgpUtil.getErrorMessage(114));
		
		copyKeys(key);
	}
	
	public String getKeyId()
	{
		return keyIdBuffer.getText();
	}
	
	public String getPublicKeyText()
	{
		TextBuffer buf = new TextBuffer();
		writePublicKey(buf);
		return buf.getText();
	}
	
	/**
	 * Writes nothing for an empty key, otherwise delegates to the secret half when present, else
	 * the public one; the other guarded writers and getters here follow this rule unless they pass
	 * false to selectKey.
	 */
	public void writePublicKey(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		selectKey(true).writePublicKey(buf);
	}
	
	public String getSecretKeyText()
	{
		TextBuffer buf = new TextBuffer();
		writeSecretKey(buf);
		return buf.getText();
	}
	
	public void writeSecretKey(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		selectKey(true).writeSecretKey(buf);
	}
	
	public String getFingerprint()
	{
		TextBuffer buf = new TextBuffer();
		writeFingerprint(buf);
		return buf.getText();
	}
	
	public void writeFingerprint(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		selectKey(true).writeFingerprint(buf);
	}
	
	public String getKeyFlagsText()
	{
		TextBuffer buf = new TextBuffer();
		writeKeyFlags(buf);
		return buf.getText();
	}
	
	public void writeKeyFlags(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		// A scratch buffer keeps PgpUtil.normalize to the flags text alone, so whatever buf
		// already held is not altered before appending.
		TextBuffer b = new TextBuffer();
		selectKey(true).writeKeyFlags(b);
		PgpUtil.normalize(b);
		buf.appendText(b.getText(), b.length());
	}
	
	public String getUserId()
	{
		return userId.getText();
	}
	
	public void setUserId(String userIdString)
	{
		userId.setText(userIdString);
	}
	
	public String getCreationText()
	{
		TextBuffer buf = new TextBuffer();
		writeCreation(buf);
		return buf.getText();
	}
	
	public void writeCreation(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		selectKey(true).writeCreation(buf);
	}
	
	public String getAlgorithmName()
	{
		if(isEmptyKey())
			return "";
		
		return selectKey(true).getAlgorithmName();
	}
	
	public int getKeySize()
	{
		if(isEmptyKey())
			return 0;
		
		return selectKey(true).getKeySize();
	}
	
	public int getBitStrength()
	{
		if(isEmptyKey())
			return 0;
		
		return selectKey(true).getBitStrength();
	}
	
	public boolean hasSecretKey()
	{
		return secretKey != null;
	}
	
	public boolean hasPublicKey()
	{
		return publicKey != null;
	}
	
	public boolean isRevoker()
	{
		// Only the public half is consulted, so a key holding just a secret half reports false.
		return publicKey != null && publicKey.isRevoker();
	}
	
	public String getKeyDetails()
	{
		TextBuffer buf = new TextBuffer();
		writeTimestampText(buf);
		return buf.getText();
	}
	
	public void writeTimestampText(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		// Formats getTimestamp, so it shares that method's preference for the secret half.
		PgpUtil.formatTime(getTimestamp(), buf);
	}
	
	public int getTimestamp()
	{
		if(isEmptyKey())
			return 0;
		
		return selectKey(true).getTimestamp();
	}
	
	public int getExpiration()
	{
		if(isEmptyKey())
			return 0;
		
		// Unlike getTimestamp, this prefers the public half.
		return selectKey(false).getExpiration();
	}
	
	public String getTrustText()
	{
		TextBuffer buf = new TextBuffer();
		writeTrust(buf);
		return buf.getText();
	}
	
	public void writeTrust(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		selectKey(true).writeTrust(buf);
	}
	
	/**
	 * With a monitor the string goes to changeCurrentKey; without one but with a ring it is stored
	 * as the key id and looked up, throwing 114 on no match; with neither nothing happens.
	 */
	public void setPassphrase(String passphrase)
	{
		if(monitor != null)
			monitor.changeCurrentKey(passphrase);
		else if(keyring != null)
		{
			keyIdBuffer.setText(passphrase);
			PgpKey key = lookupKey(passphrase);
			
			if(key == null)
				throw new ApiException(114, PgpUtil.getErrorMessage(114));
			
			copyKeys(key);
		}
	}
	
	public String getArmoredKey()
	{
		TextBuffer buf = new TextBuffer();
		writeArmoredPublic(buf);
		return buf.getText();
	}
	
	/**
	 * Needs at least one half; publicOrCreate derives the public half when missing, so a
	 * secret-only key still yields public armor, encoded with type code 1.
	 */
	public void writeArmoredPublic(TextBuffer buf)
	{
		if(!hasPublicKey() && !hasSecretKey())
			return;
		
		TextBuffer b = new TextBuffer();
		KeyExporter.exportBinary(publicOrCreate(), b);
		ArmorEncoder.encode(buf, b.getBytes(), b.length(), 1);
	}
	
	public String getArmoredSecret()
	{
		TextBuffer buf = new TextBuffer();
		writeArmoredSecret(buf);
		return buf.getText();
	}
	
	/**
	 * Writes nothing without a secret half; encoded with type code 2.
	 */
	public void writeArmoredSecret(TextBuffer buf)
	{
		if(!hasSecretKey())
			return;
		
		TextBuffer b = new TextBuffer();
		KeyExporter.exportBinary(secretOrCreate(), b);
		ArmorEncoder.encode(buf, b.getBytes(), b.length(), 2);
	}
	
	public byte[] getArmoredBytes()
	{
		TextBuffer buf = new TextBuffer();
		writeArmoredAll(buf);
		return buf.getBytes();
	}
	
	/**
	 * Exports the public half before the secret half into one binary stream; nothing is written
	 * when neither exists.
	 */
	public void writeArmoredAll(TextBuffer buf)
	{
		Vector<KeyExporter> list = new Vector<KeyExporter>();
		
		if(hasPublicKey())
			list.add(publicOrCreate());
		
		if(hasSecretKey())
			list.add(secretOrCreate());
		
		if(list.size() > 0)
			KeyExporter.exportAllBinary(list, buf);
	}
	
	public void loadKeyData(byte[] data)
	{
		loadKeyData(data, 0, data.length);
	}
	
	/**
	 * Returns without change for null data or a non-positive length; otherwise loads the keyLength
	 * bytes starting at keyRingIndex and looks up the id "*".
	 */
	public void loadKeyData(byte[] data, int keyRingIndex, int keyLength)
	{
		if(data == null || keyLength <=0)
			return;
		
		keyIdBuffer.setText("*");
		
		initKeyring();
		loadKeyringData(ByteUtil.copyRange(data, keyRingIndex, keyLength), keyLength);
		
		PgpKey key = lookupKey("*");
		
		if(key == null)
			throw new ApiException(114, PgpUtil.getErrorMessage(114));
		
		copyKeys(key);
	}
	
	/**
	 * This writer and the next two skip the empty-key check, so on a key with no halves selectKey
	 * throws ApiException 508.
	 */
	public void writeSecretFlags(TextBuffer buf)
	{
		selectKey(true).writeSecretFlags(buf);
	}
	
	public void writeSecretExtra(TextBuffer buf)
	{
		selectKey(true).writeSecretExtra(buf);
	}
	
	public void writeSecretDetails(TextBuffer buf)
	{
		selectKey(true).writeSecretDetails(buf);
	}
	
	/**
	 * Also unguarded: throws 508 when both halves are null.
	 */
	public boolean isPublicValid()
	{
		return selectKey(false).isPublicValid();
	}
	
	public String getPublicDetails()
	{
		TextBuffer buf = new TextBuffer();
		writePublicDetails(buf);
		return buf.getText();
	}
	
	public void writePublicDetails(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		selectKey(false).writePublicDetails(buf);
	}
	
	public int getPublicBits()
	{
		if(isEmptyKey())
			return 0;
		
		return selectKey(false).getPublicBits();
	}
	
	public String getPublicInfo()
	{
		TextBuffer buf = new TextBuffer();
		writePublicInfo(buf);
		return buf.getText();
	}
	
	public void writePublicInfo(TextBuffer buf)
	{
		if(isEmptyKey())
			return;
		
		selectKey(false).writePublicInfo(buf);
	}
	
	/**
	 * The guarded getters call this first to avoid selectKey's 508 exception.
	 */
	public boolean isEmptyKey()
	{
		return secretKey == null && publicKey == null;
	}
	
	/**
	 * Refreshes both halves through prepareExport before the check; the signature goes to the
	 * secret half only.
	 */
	public void addSignature(byte keyClass, SignaturePacket signature)
	{
		prepareExport();
		
		if(!hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the current key.");
		
		secretOrCreate().addSignature(keyClass, signature);
	}

	/**
	 * A null listKey returns quietly after prepareExport; getPassphrase unlocks the secret half
	 * and supplies the text handed to signData.
	 */
	public void signData(KeyPacket listKey, byte signatureClass, Signature whereToPutSignature)
	{
		prepareExport();
		
		if(listKey == null)
			return;
		
		if(!hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the current key.");
		
		TextBuffer tb = new TextBuffer();
		getPassphrase(tb);
		secretOrCreate().signData(listKey, signatureClass, tb.getText(), whereToPutSignature);
	}

	/**
	 * False for a null signature or key; otherwise the public half, derived if needed, verifies,
	 * and 114 is thrown only when neither half exists.
	 */
	public boolean verifySignature(Signature s, String userId, KeyPacket key)
	{
		prepareExport();
		
		if(s == null || key == null)
			return false;
		
		if(!hasPublicKey() && !hasSecretKey())
			throw new ApiException(114, "The public key is not available in the current key.");
		
		return publicOrCreate().verifySignature(s, userId, key);
	}
	
	/**
	 * Returns null instead of throwing when no ring is loaded, unlike lookupKey.
	 */
	PgpKey findKey(String keyIdString)
	{
		if(keyring == null)
			return null;
		
		return lookupKey(keyIdString);
	}
	
	void addKeyPacket(CryptoPacket key)
	{
		prepareExport();
		
		if(key == null)
			return;
		
		if(!hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the current key.");
		
		TextBuffer tb = new TextBuffer();
		getPassphrase(tb);
		secretOrCreate().addKeyPacket(key, tb.getText());
	}
	
	void addPublicPacket(CryptoPacket key)
	{
		prepareExport();
		
		if(key == null)
			return;
		
		if(!hasPublicKey() && !hasSecretKey())
			throw new ApiException(114, "The public key is not available in the current key.");
		
		publicOrCreate().addPublicPacket(key);
	}
	
	/**
	 * targetKey is the issuer: its secret half and passphrase certify userId on each half of this
	 * key; a secret-only key then gets its public half rebuilt so both carry the certification.
	 */
	void certifyUserId(String userId, PgpKey targetKey, byte keyClass)
	{
		prepareExport();
		
		if(!targetKey.hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the issuer key.");
		
		TextBuffer tb = new TextBuffer();
		targetKey.getPassphrase(tb);

		if(hasPublicKey())
			publicOrCreate().certifyUserId(targetKey.secretOrCreate(), tb.getText(), keyClass, userId);
		
		if(hasSecretKey())
		{
			secretOrCreate().certifyUserId(targetKey.secretOrCreate(), tb.getText(), keyClass, userId);
			
			if(!hasPublicKey())
			{
				setPublicKey(new KeyExporter());
				secretOrCreate().copyPublicKeyTo(publicOrCreate());
			}
		}
	}
	
	/**
	 * Lists each subkey of the secret-first half to the monitor, which must be set or 508 is
	 * thrown; the buffers are cleared per subkey so no text carries over between rows.
	 */
	void updateUserIds()
	{
		prepareExport();
		
		if(monitor == null)
			throw new ApiException(508, "No UserIdSetMonitor, should not happen!");
		
		TextBuffer tbCreateDate = new TextBuffer();
		TextBuffer tbExpirationDate = new TextBuffer();
		TextBuffer tbAlgo = new TextBuffer();
		
		Vector<SubkeyEntry> subkeys = selectKey(true).getSubkeyEntries();
		
		for(int i=0; i<subkeys.size(); i++)
		{
			SubkeyEntry subkey = subkeys.get(i);
			long timestamp = subkey.getCreationTime();
			tbCreateDate.clear();
			tbExpirationDate.clear();
			tbAlgo.clear();
			PgpUtil.formatAlgorithm(subkey.getKeyFlags(), tbAlgo);
			PgpUtil.formatDate(timestamp, "dd-MMM-yyyy HH:mm:ss", tbCreateDate);
			PgpUtil.formatExpiration(subkey.getExpirationTime(), timestamp, tbExpirationDate);
			
			monitor.addSubkey(
					subkey.getKeyId(),
					subkey.getFingerprint(),
					PgpUtil.algorithmName(subkey.getAlgorithm()),
					subkey.getKeyBits(),
					subkey.getKeyFlags(),
					tbAlgo.getText(),
					tbCreateDate.getText(),
					tbExpirationDate.getText(),
					subkey.isRevoked()
			);
		}
	}
	
	/**
	 * Two passes over the public-first half: direct key signatures, then signatures grouped by
	 * user id. Each signer is searched in the monitor first and the ring second; one found in
	 * neither gets status 3. Results are written back into the entries, so later calls reuse them.
	 */
	void updateAllSignatures()
	{
		prepareExport();
		
		if(monitor == null)
			throw new ApiException(508, "No UserIdSetMonitor, should not happen!");
		
		TextBuffer tbCreateDate = new TextBuffer();
		TextBuffer tbAlgo = new TextBuffer();
		TextBuffer tbFingerprint = new TextBuffer();
		TextBuffer tbUserId = new TextBuffer();
		
		KeyExporter key = selectKey(false);
		
		Vector<KeyEntry> keySignatures = key.getKeySignatures();
		
		for(int i=0; i<keySignatures.size(); i++)
		{
			tbAlgo.clear();
			tbFingerprint.clear();
			
			KeyEntry keySignatureEntry = keySignatures.get(i);
			PgpKey keySignerKey = monitor.findKey(keySignatureEntry.getSignerKeyId());
			if(keySignerKey == null && keyring != null)
				keySignerKey = lookupKey(keySignatureEntry.getSignerKeyId());
			
			// Without a signer key, the signer's key id fills the fingerprint column and the trust
			// column stays empty.
			if(keySignerKey == null)
			{
				tbFingerprint.setText(keySignatureEntry.getSignerKeyId());
				keySignatureEntry.setStatus(3);
			}
			else
			{
				keySignerKey.writeTrust(tbAlgo);
				keySignerKey.writeFingerprint(tbFingerprint);
				
				// Statuses 2 and 4 are already settled; verify the rest
				if(keySignatureEntry.getStatus() != 2 && keySignatureEntry.getStatus() != 4)
				{
					Signature s = keySignatureEntry.getSignature();
					TrustLevel trustLevel = keySignatureEntry.getTrustLevel();
					
					// Success sets status 2 and failure 1; an earlier 1 is verified again, unlike
					// 2 and 4.
					if(publicOrCreate().verifyKeySignature(keySignerKey.publicOrCreate(), s, trustLevel))
						keySignatureEntry.setStatus(2);
					else
						keySignatureEntry.setStatus(1);
				}
			}
			
			tbCreateDate.clear();
			PgpUtil.formatDate(keySignatureEntry.getCreationTime(), "dd-MMM-yyyy HH:mm:ss", tbCreateDate);
			// The key's own user id goes first; tbAlgo keeps the signer's.
			tbUserId.clear();
			writeTrust(tbUserId);
			
			monitor.addSignature(
					tbUserId.getText(),
					tbFingerprint.getText(),
					tbAlgo.getText(),
					PgpUtil.algorithmName(keySignatureEntry.getKeyAlgorithm()),
					PgpUtil.hashName(keySignatureEntry.getHashAlgorithm()),
					tbCreateDate.getText(),
					keySignatureEntry.getSignatureType(),
					keySignatureEntry.getStatus()
			);
		}
		
		Vector<SignatureGroup> signatureGroups = key.getSignatureGroups();
		
		for(int i=0; i<signatureGroups.size(); i++)
		{
			SignatureGroup group = signatureGroups.get(i);
			String userIdOfGroup = group.getUserId();
			
			// A self-signed group is reported first with fixed type 19 and status 2, with no
			// verification run.
			if(group.isSelfSigned())
			{
				tbFingerprint.clear();
				writeKeyFlags(tbFingerprint);
				tbAlgo.clear();
				writeTrust(tbAlgo);
				tbCreateDate.clear();
				PgpUtil.formatDate(group.getSelfSignatureTime(), "dd-MMM-yyyy HH:mm:ss", tbCreateDate);
				
				monitor.addSignature(
						userIdOfGroup,
						tbFingerprint.getText(),
						tbAlgo.getText(),
						PgpUtil.algorithmName(group.getSelfSignatureAlgorithm()),
						PgpUtil.hashName(group.getSelfSignatureHash()),
						tbCreateDate.getText(),
						19,
						2
				);
			}
			
			for(int j=0; j<group.getSignatureCount(); j++)
			{
				// Only status 0 entries are looked up and verified; 1, 2 and 3 from an earlier run
				// pass through with the signer name stored then.
				if(group.getStatus(j) == 0)
				{
					PgpKey userIdKey = monitor.findKey(group.getSignerKeyId(j));

					if(userIdKey == null && keyring != null)
						userIdKey = lookupKey(group.getSignerKeyId(j));
					
					if(userIdKey == null)
						group.setStatus(j, 3);
					else
					{
						Signature s = group.getSignature(j);
						SignatureData sd = group.getSignatureData();

						if(publicOrCreate().verifyUserIdSignature(userIdKey.publicOrCreate(), s, sd))
							group.setStatus(j, 2);
						else
							group.setStatus(j, 1);
						
						tbAlgo.clear();
						userIdKey.writeTrust(tbAlgo);
						group.setSignerName(j, tbAlgo.getText());
					}
				}
				
				tbCreateDate.clear();
				PgpUtil.formatDate(group.getCreationTime(j), "dd-MMM-yyyy HH:mm:ss", tbCreateDate);
				
				monitor.addSignature(
						userIdOfGroup,
						group.getSignerKeyId(j),
						group.getSignerName(j),
						PgpUtil.algorithmName(group.getKeyAlgorithm(j)),
						PgpUtil.hashName(group.getHashAlgorithm(j)),
						tbCreateDate.getText(),
						group.getSignatureType(j),
						group.getStatus(j)
				);
			}
		}
	}
	
	/**
	 * The log goes out before the secret-half check, so it appears even when 114 follows;
	 * expiration 86400 logs Changing expiration time to "86400 sec". The secret half changes
	 * first, and the public half is then updated with it or copied from it.
	 */
	void changeExpiration(int expiration)
	{
		TextBuffer tb = new TextBuffer();
		prepareExport();
		tb.setText("Changing expiration time to \"");
		tb.appendInt(expiration);
		tb.append(" sec\"");
		notifyMonitor(tb.getText());
		
		if(!hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the current key.");
		
		TextBuffer pass = new TextBuffer();
		getPassphrase(pass);
		secretOrCreate().changeExpiration(secretOrCreate(), pass.getText(), expiration);

		if(hasPublicKey())
			publicOrCreate().changeExpiration(secretOrCreate(), pass.getText(), expiration);
		
		else
		{
			setPublicKey(new KeyExporter());
			secretOrCreate().copyPublicKeyTo(publicOrCreate());
		}
		
		notifyMonitor("The expiration time is changed");
	}
	
	/**
	 * The secret-half check (114) comes before the id check, which throws 121 for ids
	 * PgpUtil.isValidUserId refuses.
	 */
	void addUserId(String id, byte keyClass)
	{
		prepareExport();
		
		if(!hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the current key.");
		
		if(!PgpUtil.isValidUserId(id))
			throw new ApiException(121, PgpUtil.getErrorMessage(121));
		
		TextBuffer tb = new TextBuffer();
		getPassphrase(tb);
		secretOrCreate().addUserId(secretOrCreate(), tb.getText(), keyClass, id);
		
		if(hasPublicKey())
			publicOrCreate().addUserId(secretOrCreate(), tb.getText(), keyClass, id);
		
		else
		{
			setPublicKey(new KeyExporter());
			secretOrCreate().copyPublicKeyTo(publicOrCreate());
		}
	}
	
	/**
	 * The revoker is identified by the fingerprint of key; designating the same fingerprint twice
	 * throws 114 before any passphrase is requested.
	 */
	void addRevoker(PgpKey key, boolean critical, byte keyClass)
	{
		TextBuffer tb = new TextBuffer();
		prepareExport();
		key.prepareExport();
		key.writeFingerprint(tb);
		
		if(!hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the current key.");
		
		if(secretOrCreate().hasRevoker(tb.getText()))
			throw new ApiException(114, "This key has already been designated as a revoker");
		
		TextBuffer pass = new TextBuffer();
		getPassphrase(pass);
		secretOrCreate().addRevoker(secretOrCreate(), pass.getText(), keyClass, tb.getText(), critical);

		if(hasPublicKey())
			publicOrCreate().addRevoker(secretOrCreate(), pass.getText(), keyClass, tb.getText(), critical);
		
		else
		{
			setPublicKey(new KeyExporter());
			secretOrCreate().copyPublicKeyTo(publicOrCreate());
		}
	}
	
	/**
	 * key must be a revoker with a public half, else 508; its public half is added to each half of
	 * this key present.
	 */
	void addRevocation(PgpKey key)
	{
		if(!key.isRevoker() || !key.hasPublicKey())
			throw new ApiException(508, "Not revocation cert key, should not happen!");
		
		if(hasPublicKey())
			publicKey.addRevocation(key.publicOrCreate());
		if(hasSecretKey())
			secretKey.addRevocation(key.publicOrCreate());
	}
	
	/**
	 * Signed with targetKey's secret half and passphrase; the passphrase argument is forwarded
	 * separately to the exporters.
	 */
	void addUserIdWithExpiry(PgpKey targetKey, String id, byte keyClass, int expiration, String passphrase)
	{
		prepareExport();
		targetKey.prepareExport();
		
		if(!targetKey.hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the current key.");
		
		TextBuffer tb = new TextBuffer();
		targetKey.getPassphrase(tb);

		if(hasPublicKey())
			publicOrCreate().addUserIdWithExpiry(targetKey.secretOrCreate(), tb.getText(), id, keyClass, expiration, passphrase);
		
		if(hasSecretKey())
		{
			secretOrCreate().addUserIdWithExpiry(targetKey.secretOrCreate(), tb.getText(), id, keyClass, expiration, passphrase);
			
			if(!hasPublicKey())
			{
				setPublicKey(new KeyExporter());
				secretOrCreate().copyPublicKeyTo(publicOrCreate());
			}
		}
	}
	
	/**
	 * revokerId must be found in either half, else 508; the certificate is then written by the
	 * public half, derived if needed.
	 */
	void generateRevocation(String revokerId, TextBuffer cert)
	{
		if(!containsKeyId(revokerId))
			throw new ApiException(508, "Cannot generate revocation cert, should not happen!");
		
		publicOrCreate().generateRevocation(revokerId, cert);
	}
	
	/**
	 * Unlocks with the current passphrase from getPassphrase, then applies newPassphrase to the
	 * secret half only.
	 */
	void changePassphrase(String newPassphrase) throws ApiException
	{
		prepareExport();
		notifyMonitor("Changing passphrase");

		if(!hasSecretKey())
			throw new ApiException(114, "The secret key is not available in the current key.");
		
		TextBuffer pass = new TextBuffer();
		getPassphrase(pass);
		secretOrCreate().changePassphrase(pass.getText(), newPassphrase);
		
		notifyMonitor("The passphrase is changed");
	}
	
	// Lets the provider, if any, supply the passphrase and unlocks the secret key with it
	void getPassphrase(TextBuffer pass) throws ApiException
	{
		prepareExport();
		
		// The provider gets the trust and key-flags texts plus a one-element array seeded with
		// getUserId(); whatever element 0 holds afterwards unlocks the secret half and is copied
		// into pass.
		if(passphraseProvider != null)
		{
			pass.setText(getUserId());
			String[] passphraseHolder = new String[] { pass.getText() };

			TextBuffer tbCreateDate = new TextBuffer();
			TextBuffer tbFingerprint = new TextBuffer();
			writeTrust(tbCreateDate);
			writeKeyFlags(tbFingerprint);

			passphraseProvider.notifyPassphraseRequest(tbCreateDate.getText(), tbFingerprint.getText(), passphraseHolder);

			secretOrCreate().unlock(passphraseHolder[0]);
			
			pass.setText(passphraseHolder[0]);
		}
		else
		{
			secretOrCreate().unlock(getUserId());
			pass.setText(getUserId());
		}
	}
	
	/**
	 * False without a secret half or when unlock throws anything, true otherwise.
	 */
	boolean checkPassphrase(String pass) throws ApiException
	{
		prepareExport();

		if(secretOrCreate() == null)
			return false;

		try
		{
			secretOrCreate().unlock(pass);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Derives and caches the public half from the secret one on first need, after which
	 * hasPublicKey is true; returns null only when both halves are null.
	 */
	KeyExporter publicOrCreate()
	{
		if(publicKey == null && hasSecretKey())
		{
			publicKey = new KeyExporter();
			secretOrCreate().copyPublicKeyTo(publicKey);
		}

		return publicKey;
	}
	
	void setPublicKey(KeyExporter value)
	{
		publicKey = value;
	}
	
	/**
	 * Returns secretKey as stored, null included; nothing is created here.
	 */
	KeyExporter secretOrCreate()
	{
		return secretKey;
	}
	
	void setSecretKey(KeyExporter value)
	{
		secretKey = value;
	}
	
	void setMonitor(KeyMonitor monitor)
	{
		this.monitor = monitor;
	}
	
	void setPassphraseProvider(PassphraseProvider passphraseProvider)
	{
		this.passphraseProvider = passphraseProvider;
	}
	
	boolean containsKey(String keyString)
	{
		if(secretKey != null && secretKey.containsKey(keyString))
			return true;
		if(publicKey != null && publicKey.containsKey(keyString))
			return true;
		return false;
	}
	
	boolean containsKeyId(String keyId)
	{
		if(secretKey != null && secretKey.containsKeyId(keyId))
			return true;
		if(publicKey != null && publicKey.containsKeyId(keyId))
			return true;
		return false;
	}
	
	/**
	 * Target 1 links the public half to the secret half and 2 the reverse; other values or a
	 * missing half do nothing.
	 */
	void linkSubkeys(int target)
	{
		if(!hasPublicKey() || !hasSecretKey())
			return;
		
		if(target == 1)
			publicKey.linkSubkeys(secretKey);
		else if(target == 2)
			secretKey.linkSubkeys(publicKey);
	}
	
	/**
	 * preferSecret true tries secret, then public; false tries public, then secret.
	 */
	private KeyExporter selectKey(boolean preferSecret) throws ApiException
	{
		if(preferSecret && secretKey != null)
			return secretKey;
		
		if(publicKey != null)
			return publicKey;
		
		if(secretKey != null)
			return secretKey;
		
		throw new ApiException(508, "No PGPKey, should not happen!");
	}
	
	/**
	 * Adopts the found key's halves by reference, nulls included, so finding a public-only key
	 * clears any secret half held before.
	 */
	private void copyKeys(PgpKey key)
	{
		setSecretKey(key.secretKey);
		setPublicKey(key.publicKey);
	}
	
	/**
	 * Most editing paths call this before touching a half.
	 */
	private void prepareExport()
	{
		if(publicKey != null)
			publicKey.prepareExport();
		
		if(secretKey != null)
			secretKey.prepareExport();
	}
	
	private void notifyMonitor(String message)
	{
		if(monitor != null)
			monitor.logMessage(message);
	}
	
	/**
	 * Each call discards the previous ring; the current monitor passes to the new one, so
	 * setMonitor must come before loading for the ring to get it.
	 */
	void initKeyring()
	{
		keyring = new KeyRing();
		keyring.setMonitor(monitor);
	}
	
	void loadKeyringFiles(String pathName, String publicKeyRingFileName, String secretKeyRingFileName)
	{
		if(keyring == null)
			throw new ApiException(508, "keyring is null, should not happen!");
		
		// Paths are validated before any file is read.
		keyring.validatePaths(pathName, publicKeyRingFileName, secretKeyRingFileName);
		keyring.loadFiles(pathName, publicKeyRingFileName, secretKeyRingFileName);
	}
	
	void loadKeyringData(byte[] data, int length)
	{
		if(keyring == null)
			throw new ApiException(508, "keyring is null, should not happen!");
		
		keyring.loadData(data, length);
	}
	
	PgpKey lookupKey(String m_keyId)
	{
		if(keyring == null)
			throw new ApiException(508, "keyring is null, should not happen!");
		
		return keyring.findKey(m_keyId);
	}
	
	/**
	 * Writes a header with the key-flags text, then optional secret and public sections, each
	 * listing packets through KeyFormatter or a No ... Key line, all ending in CRLF; an empty key
	 * gives the header [KeyId: ].
	 */
	public String describe(boolean detailedInformation, boolean printPublic, boolean printSecret)
	{
		outputBuffer.clear();
		outputBuffer.append("[KeyId: ");
		writeKeyFlags(outputBuffer);
		outputBuffer.append("]\r\n");
		
		if(printSecret)
		{
			if(secretKey != null)
			{
				outputBuffer.append(">Secret Key:\r\n");
				Vector<KeyExporter> keys = new Vector<KeyExporter>();
				KeyExporter.collectPackets(secretKey, false, keys);
				KeyFormatter.format(outputBuffer, keys, detailedInformation);
			}
			else
			{
				outputBuffer.append(">No Secret Key\r\n");
			}
		}
		
		if(printPublic)
		{
			if(publicKey != null && printPublic)
			{
				outputBuffer.append(">Public Key:\r\n");
				Vector<KeyExporter> keys = new Vector<KeyExporter>();
				KeyExporter.collectPackets(publicKey, false, keys);
				KeyFormatter.format(outputBuffer, keys, detailedInformation);
			}
			else
			{
				outputBuffer.append(">No Public Key\r\n");
			}
		}
		
		return outputBuffer.getText();
	}
	
	@Override
	public String toString()
	{
		return describe(true, true, true);
	}
	
	/**
	 * Generates the secret half, copies its public part into a new public half and stores email as
	 * the user id; no ring is set, so findKey returns null here.
	 */
	public static PgpKey createKey(String userName, String email, int keySize, byte algorithmId, byte bitmask, byte type, int selfSignTime, int serialNumber, int timestamp, boolean utf8Output) throws CryptoException
	{
		PgpKey k = new PgpKey();
		k.publicKey = new KeyExporter();
		k.secretKey = KeyExporter.generate(userName, email, keySize, algorithmId, bitmask, type, selfSignTime, serialNumber, timestamp, utf8Output);
		k.userId.setText(email);
		k.secretKey.copyPublicKeyTo(k.publicKey);
		return k;
	}
}
