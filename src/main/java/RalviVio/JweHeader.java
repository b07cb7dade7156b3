package RalviVio;

import java.util.Vector;

/**
 * The data model object that holds the JWE header information.
 */
class JweHeader extends JoseHeader {
	//--- instance data members ----------------------------------------------
	/**
	 * The algorithm id.
	 */
	private int algorithmId = 0;

	/**
	 * The encryption algorithm id.
	 */
	private int encId = 0;

	/**
	 * The JWE zip header value.
	 */
	private TextBuffer zip = new TextBuffer();

	/**
	 * The agreed-upon PartyU Information.
	 */
	private TextBuffer apu = new TextBuffer();

	/**
	 * The agreed-upon PartyV Information.
	 */
	private TextBuffer apv = new TextBuffer();

	/**
	 * The generated or derived ephemeral key.
	 */
	private KeyHolder ephemeralKey = new KeyHolder();

	/**
	 * The pbes2 salt input.
	 */
	private RawBytes p2s = new RawBytes();

	/**
	 * The pbes2 iteration value.
	 */
	private int p2c = 0;

	/**
	 * The set key length.
	 */
	private int keyLength = 0;


	//--- construction ------------------------------------------------------
	/**
	 * The default constructor.
	 */
	public JweHeader() {
		// Calling reset here also clears the base header fields.
		reset();
	}


	//--- public methods ----------------------------------------------------
	/**
	 * Returns the algorithm id.
	 *
	 * @return the algorithm id.
	 */
	public int getAlgorithmId() { return algorithmId; }

	/**
	 * Returns the algorithm name as specified.
	 *
	 * @return the algorithm name.
	 */
	public String getAlgorithmName() { return algorithmNameFromId(algorithmId); }

	/**
	 * Sets the algorithm id.
	 *
	 * @param algorithmId the algorithm id.
	 */
	public void setAlgorithmId(int algorithmId) { this.algorithmId = algorithmId; }

	/**
	 * Sets the algorithm by name.
	 *
	 * @param name the algorithm name.
	 */
	public void setAlgorithmName(String name) { algorithmId = algorithmIdFromName(name); }

	/**
	 * Sets the zip header value.
	 *
	 * @param zip the zip header value.
	 */
	public void setZip(String zip) { this.zip.set(zip); }

	/**
	 * Returns the zip header value.
	 *
	 * @return the zip header value.
	 */
	public String getZip() { return zip.getText(); }

	/**
	 * The agreed-upon PartyU Information.
	 *
	 * @param apu the agreed-upon PartyU Information.
	 */
	public void setApu(String apu) { decodeBase64Into(apu,this.apu); }

	/**
	 * The raw bytes of APU.
	 *
	 * @param apu the raw bytes.
	 */
	public void setApuBytes(byte[] apu) { this.apu.setBytes(apu); }

	/**
	 * The raw bytes of APU.
	 *
	 * @return the raw bytes.
	 */
	public byte[] getApuBytes() { return apu.getBytes(); }

	/**
	 * The agreed-upon PartyU Information.
	 *
	 * @return the agreed-upon PartyU Information.
	 */
	public String getApu() { return apu.getText(); }

	/**
	 * The agreed-upon PartyV Information.
	 *
	 * @param apv the agreed-upon PartyV Information.
	 */
	public void setApv(String apv) { decodeBase64Into(apv,this.apv); }

	/**
	 * The raw bytes of APV.
	 *
	 * @param apv the raw bytes.
	 */
	public void setApvBytes(byte[] apv) { this.apv.setBytes(apv); }

	/**
	 * The raw bytes of APV.
	 *
	 * @return the raw bytes.
	 */
	public byte[] getApvBytes() { return apv.getBytes(); }

	/**
	 * The agreed-upon PartyV Information.
	 *
	 * @return the agreed-upon PartyV Information.
	 */
	public String getApv() { return apv.getText(); }

	/**
	 * The ephemeral EPK JWK object.
	 *
	 * @param ob the ephemeral EPK object.
	 */
	public void setEpkJwk(JsonDocument ob) { readEcKey(ob,ephemeralKey); }

	/**
	 * The generated or derived ephemeral key.
	 *
	 * @param key the ephemeral key.
	 */
	public void setEphemeralKey(KeyHolder key) { ephemeralKey.copyFrom(key); }

	/**
	 * Writes the ephemeral key as a jwk.
	 *
	 * @param jwk the output buffer.
	 */
	public void exportEpk(TextBuffer jwk) { writeEcKey(ephemeralKey,jwk); }

	/**
	 * The generated or derived ephemeral key.
	 *
	 * @return the ephemeral key.
	 */
	public KeyHolder getEphemeralKey() { return ephemeralKey; }

	/**
     * The raw bytes of p2s.
     *
     * @param input the pbes2 salt input.
     */
    public void setP2sBytes(byte[] input) { p2s.setBytes(input); }

    /**
     * Returns the pbes2 salt input bytes.
     *
     * @return the pbes2 salt input.
     */
    public byte[] getP2sBytes() { return p2s.getBytes(); }

	/**
	 * The pbes2 iterations input.
	 *
	 * @param iterations the pbes2 iterations input.
	 */
	public void setP2c(int iterations) { this.p2c = iterations; }

	/**
	 * Returns the pbes2 iterations.
	 *
	 * @return pbes2 iterations.
	 */
	public int getP2c() { return p2c; }

	/**
	 * Sets the encryption algorithm by name.
	 *
	 * @param name the encryption algorithm name.
	 */
	public void setEncName(String name) {
		// An unrecognized name stores -1, which isUnknownEnc reports and getEncName turns into "".
		setEncId(encIdFromName(name));
	}

	/**
	 * The encryption algorithm id.
	 *
	 * @param encId the encryption algorithm id.
	 */
	public void setEncId(int encId) { this.encId = encId; }

	/**
	 * Returns the encryption algorithm id.
	 *
	 * @return the encryption algorithm id.
	 */
	public int getEncId() { return encId; }

	/**
	 * The algorithm name.
	 *
	 * @return the encryption algorithm name.
	 */
	public String getEncName() { return encNameFromId(encId); }


	//--- object interface ----------------------------------------------------
	/**
	 * Resets the items of the base data holder.
	 */
	@Override
	public void reset() {
		super.reset();
		zip.clear();
		apu.clear();
		apv.clear();
		ephemeralKey.clear();
		p2s.clear();
		p2c = 0;
		algorithmId = 0;
		encId = 0;
		keyLength = 0;
	}

	/**
	 * Returns the context jwe key length.
	 *
	 * @return the key length.
	 */
	public int getKeyLength() { return keyLength > 0 ? keyLength : getDefaultKeyLength(); }

	/**
	 * Returns the jwe key length in bytes for the encryption algorithm.
	 *
	 * @return the key length.
	 */
	public int getDefaultKeyLength() {
		// Key sizes are in bytes per enc id. A CBC-HMAC key holds both the MAC key and the AES
		// key, so A128CBC-HS256 (0) needs 32 bytes, twice its AES size. The GCM ids 3 to 5 need
		// 16, 24 and 32. Unknown ids, including -1, fall back to 16.
		switch(encId) {
			case 0: return 32;
			case 1: return 48;
			case 2: return 64;
			case 3: return 16;
			case 4: return 24;
			case 5: return 32;
			default: return 16;
		}
	}

	/**
	 * Returns true for pbes2 algorithms.
	 *
	 * @return true for pbes2 algorithms.
	 */
	public boolean isPbes2() { return
		(algorithmId == 14) ||
		(algorithmId == 15) ||
		(algorithmId == 16);
	}

	/**
	 * Returns direct encryption state.
	 *
	 * @return true for direct encryption.
	 */
	public boolean isDirect() { return algorithmId == 6; }

	/**
	 * Returns true for rsa based algorithms.
	 *
	 * @return true for rsa based algorithms.
	 */
	public boolean isRsa() { return
		algorithmId == 0 ||
		algorithmId == 1 ||
		algorithmId == 2;
	}

	/**
	 * Returns true for ec based algorithms.
	 *
	 * @return true for ec based algorithms.
	 */
	public boolean isEcdh() { return
		algorithmId == 7 ||
		algorithmId == 8 ||
		algorithmId == 9 ||
		algorithmId == 10;
	}

	/**
	 * Returns true for aeskw based algorithms.
	 *
	 * @return true for aeskw based algorithms.
	 */
	public boolean isAesKw() { return
		algorithmId == 3 ||
		algorithmId == 4 ||
		algorithmId == 5;
	}

	/**
	 * Returns true for aesgcm based algorithms.
	 *
	 * @return true for aesgcm based algorithms.
	 */
	public boolean isAesGcmKw() { return
		algorithmId == 11 ||
		algorithmId == 12 ||
		algorithmId == 13;
	}

	/**
	 * Returns true for unknown algorithms.
	 *
	 * @return true for unknown algorithms.
	 */
	public boolean isUnknownAlg() { return algorithmId == -1; }

	/**
	 * The gcm based encryption state.
	 *
	 * @return flag state.
	 */
	public boolean isGcmEnc() { return
		encId == 3 ||
		encId == 4 ||
		encId == 5;
	}

	/**
	 * The cbc-hmac based encryption state.
	 *
	 * @return flag state.
	 */
	public boolean isCbcHmacEnc() { return
		encId == 0 ||
		encId == 1 ||
		encId == 2;
	}

	/**
	 * The unknown encryption state (unsupported or unrecognized).
	 *
	 * @return flag state.
	 */
	public boolean isUnknownEnc() { return encId == -1; }


	//--- superclass overrides ------------------------------------------------
	/**
	 * Appends the required header fields to render this as a jwe header.
	 *
	 * @param fieldList the rendered fields.
	 */
	@Override
	protected void appendFields(Vector fieldList) {

		TextBuffer output = new TextBuffer();

		// alg is always written, as an empty string when the id is unknown. Fields render in the
		// order they are appended.
		appendField(fieldList,"alg",getAlgorithmName(),2);
		String encName = getEncName();
		// enc is left out entirely when encId has no name.
		if(!ByteUtil.isEmpty(encName))
			appendField(fieldList,"enc",encName,2);

		// zip is optional
		if(zip.length() > 0)
			appendField(fieldList,"zip",zip.getText(),2);

		// add the ephemeral key data
		if(!ephemeralKey.isEmpty()) {
			output.clear();
			// The ephemeral key is rendered as a complete JWK.
			exportEpk(output);
			appendField(fieldList,"epk",output.getText(),0);
		}

		// apu/apv are optionally exported as base64
		if(apu.length() > 0) {
			output.clear();
			// apu and apv hold raw bytes, so they are encoded on the way out. setApu and setApv
			// decode them on the way in only when the "[b64]" prefix is present.
			CryptoUtil.encodeBase64(apu.getBytes(),0,apu.length(),output);
			appendField(fieldList,"apu",output.getText(),2);
		}
		if(apv.length() > 0) {
			output.clear();
			CryptoUtil.encodeBase64(apv.getBytes(),0,apv.length(),output);
			appendField(fieldList,"apv",output.getText(),2);
		}

		// pbes2 iteration count and salt
		if(p2c > 0) {
			output.clear();
			// p2c is written only when positive, so 0 leaves it out.
			output.appendInt(p2c);
			appendField(fieldList,"p2c",output.getText(),3);
		}
		if(p2s.length() > 0) {
			output.clear();
			CryptoUtil.encodeBase64(p2s.getBytes(),0,p2s.length(),output);
			appendField(fieldList,"p2s",output.getText(),2);
		}

	}

	/**
	 * Returns a clone of the object.
	 *
	 * @return a clone of the object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The buffers and the key are copied, so a change to the clone leaves this header as it is.
		JweHeader copy = (JweHeader) super.clone();
		copy.zip = new TextBuffer();
		copy.zip.set(zip.getText());
		copy.apu = new TextBuffer();
		copy.apu.set(apu.getText());
		copy.apv = new TextBuffer();
		copy.apv.set(apv.getText());
		copy.ephemeralKey = new KeyHolder();
		copy.ephemeralKey.copyFrom(ephemeralKey);
		copy.p2s = new RawBytes();
		copy.p2s.setBytes(p2s.getBytes());
		return copy;
	}


	//--- static ---------------------------------------------------
	/**
	 * The helper method to render an epk as a jwk.
	 *
	 * @param key the key to write.
	 * @param output the output buffer.
	 */
	public static void writeEcKey(KeyHolder key,TextBuffer output) {

		// Curve 0 is P-256, 1 is P-384, and every other value is written as P-521. readEcKey uses
		// the same numbers.
		int curve = key.getCurve();
		String curveType = null;
		if(curve == 0)
			curveType = "P-256";
		else if(curve == 1)
			curveType = "P-384";
		else curveType = "P-521";

		// render the epk
		JsonDocument ob = new JsonDocument(null,new Object());
		ob.beginObject();
		ob.put("kty","EC",2);
		ob.put("crv",curveType,2);

		// write the x coordinate
		TextBuffer buf = new TextBuffer();
		byte[] ba = key.getX();
		CryptoUtil.encodeBase64(ba,0,ba.length,buf);
		ob.put("x",buf.getText(),2);

		// write the y coordinate
		ba = key.getY();
		buf.clear();
		CryptoUtil.encodeBase64(ba,0,ba.length,buf);
		ob.put("y",buf.getText(),2);

		// any private key component is always written last...
		if(!key.isPublic()) {
			// "d" is written only when the key is not public.
			ba = key.getPrivateKey();
			buf.clear();
			CryptoUtil.encodeBase64(ba,0,ba.length,buf);
			ob.put("d",buf.getText(),2);
		}

		// add the json doc to the output
		ob.endObject();
		output.append(ob.getText());

	}

	/**
	 * Reads an EC jwk into the key.
	 *
	 * @param jdoc the epk as a json doc.
	 * @param key the key repository.
	 */
	public static void readEcKey(JsonDocument jdoc,KeyHolder key) {

		// save the root ob name
		TextBuffer tmpDoc = new TextBuffer();
		// The caller's position in the document is saved here and restored at the end.
		tmpDoc.set(jdoc.getPath());

		// parse the object
		TextBuffer tmp = new TextBuffer();
		TextBuffer path = new TextBuffer();
		TextBuffer fieldName = new TextBuffer();
		TextBuffer fieldValue = new TextBuffer();
		int index = 1;
		// Members are visited by 1-based index: "[1]" first, then "../[2]", "../[3]" from the
		// current member, until moveTo fails.
		path.set("[1]");
		boolean valid = jdoc.moveTo(path.getText());
		while(valid) {

			// update the index
			index += 1;

			// get the field data
			fieldName.set(jdoc.getName());
			fieldValue.set(jdoc.getValue());
			if(fieldName.equals("kty")) {
				// A kty other than "EC" stops the loop, but members read before it stay in the
				// key. With x ahead of kty, x is already stored.
				if(!fieldValue.equals("EC"))
					break;
			}
			else if(fieldName.equals("crv")) {
				// Any curve other than P-256 or P-384, including an unknown one, is stored as 2.
				if(fieldValue.equals("P-256"))
					key.setCurve(0);
				else if(fieldValue.equals("P-384"))
					key.setCurve(1);
				else key.setCurve(2);
			}
			else if(fieldName.equals("x")) {
				tmp.clear();
				CryptoUtil.decodeBase64(fieldValue.getText(),tmp);
				// x, y and d arrive base64 encoded and are stored as decoded bytes.
				key.setX(tmp.getBytes(),0,tmp.length());
			}
			else if(fieldName.equals("y")) {
				tmp.clear();
				CryptoUtil.decodeBase64(fieldValue.getText(),tmp);
				key.setY(tmp.getBytes(),0,tmp.length());
			}
			else if(fieldName.equals("d")) {
				tmp.clear();
				CryptoUtil.decodeBase64(fieldValue.getText(),tmp);
				key.setPrivateKey(tmp.getBytes(),0,tmp.length());
			}

			// check next index
			path.set("../[");
			path.appendInt(index);
			path.appendChar(']');
			valid = jdoc.moveTo(path.getText());

		}

		// restore the doc position
		jdoc.setPath(tmpDoc.getText());

	}


	//--- helper methods ------------------------------------------------------
	/**
	 * Returns the algorithm id for the specified name.
	 *
	 * @param name the algorithm name.
	 * @return the algorithm id.
	 */
	private static int algorithmIdFromName(String name) {

		TextBuffer algName = new TextBuffer();

		algName.set(name);

		// Ids 0 to 16 must match algorithmNameFromId and the isRsa, isAesKw, isDirect, isEcdh,
		// isAesGcmKw and isPbes2 groupings.
		if(algName.sameAs("RSA1_5")) return 0;
		if(algName.sameAs("RSA-OAEP")) return 1;
		if(algName.sameAs("RSA-OAEP-256")) return 2;
		if(algName.sameAs("A128KW")) return 3;
		if(algName.sameAs("A192KW")) return 4;
		if(algName.sameAs("A256KW")) return 5;
		if(algName.sameAs("dir")) return 6;
		if(algName.sameAs("ECDH-ES")) return 7;
		if(algName.sameAs("ECDH-ES+A128KW")) return 8;
		if(algName.sameAs("ECDH-ES+A192KW")) return 9;
		if(algName.sameAs("ECDH-ES+A256KW")) return 10;
		if(algName.sameAs("A128GCMKW")) return 11;
		if(algName.sameAs("A192GCMKW")) return 12;
		if(algName.sameAs("A256GCMKW")) return 13;
		if(algName.sameAs("PBES2-HS256+A128KW")) return 14;
		if(algName.sameAs("PBES2-HS384+A192KW")) return 15;
		if(algName.sameAs("PBES2-HS512+A256KW")) return 16;

		// Unknown names give -1, which isUnknownAlg checks.
		return -1;

	}

	/**
	 * Returns the algorithm name for the specified id.
	 *
	 * @param algId the algorithm id.
	 * @return the algorithm name.
	 */
	private static String algorithmNameFromId(int algId) {
		switch(algId) {
		case 0: return "RSA1_5";
		case 1: return "RSA-OAEP";
		case 2: return "RSA-OAEP-256";
		case 3: return "A128KW";
		case 4: return "A192KW";
		case 5: return "A256KW";
		case 6: return "dir";
		case 7: return "ECDH-ES";
		case 8: return "ECDH-ES+A128KW";
		case 9: return "ECDH-ES+A192KW";
		case 10: return "ECDH-ES+A256KW";
		case 11: return "A128GCMKW";
		case 12: return "A192GCMKW";
		case 13: return "A256GCMKW";
		case 14: return "PBES2-HS256+A128KW";
		case 15: return "PBES2-HS384+A192KW";
		case 16: return "PBES2-HS512+A256KW";
		}
		// -1 and other unmapped ids give "", which appendFields still writes as alg.
		return "";
	}

	/**
	 * Returns the encryption id for the specified name.
	 *
	 * @param algName the encryption algorithm name.
	 * @return the encryption id.
	 */
	private static int encIdFromName(String algName) {

		TextBuffer encName = new TextBuffer();

		encName.set(algName);

		// Ids 0 to 2 are CBC-HMAC and 3 to 5 are GCM. isCbcHmacEnc, isGcmEnc, getDefaultKeyLength
		// and encNameFromId depend on this numbering.
		if(encName.sameAs("A128CBC-HS256")) return 0;
		if(encName.sameAs("A192CBC-HS384")) return 1;
		if(encName.sameAs("A256CBC-HS512")) return 2;
		if(encName.sameAs("A128GCM")) return 3;
		if(encName.sameAs("A192GCM")) return 4;
		if(encName.sameAs("A256GCM")) return 5;

		return -1;

	}

	/**
	 * Returns the encryption algorithm name for the specified id.
	 *
	 * @param encId the encryption algorithm id.
	 * @return the encryption algorithm name.
	 */
	private static String encNameFromId(int encId) {
		switch(encId) {
		case 0: return "A128CBC-HS256";
		case 1: return "A192CBC-HS384";
		case 2: return "A256CBC-HS512";
		case 3: return "A128GCM";
		case 4: return "A192GCM";
		case 5: return "A256GCM";
		}
		return "";
	}

	/**
	 * Decodes optional base64 values marked with a "[b64]" prefix.
	 *
	 * @param input the json value.
	 * @param output the output buffer.
	 */
	private static void decodeBase64Into(String input,TextBuffer output) {
		// A value without the prefix is kept as plain text. With it, "[b64]AQID" or "[B64]AQID" is
		// stored as the three bytes 01 02 03. The prefix is 5 characters, hence substringFrom(5).
		output.set(input);
		if(output.startsWith("[b64]") || output.startsWith("[B64]")) {
			TextBuffer preHeader = new TextBuffer();
			preHeader.set(output.substringFrom(5));
			output.clear();
			CryptoUtil.decodeBase64(preHeader.getText(),output);
		}
	}

}
