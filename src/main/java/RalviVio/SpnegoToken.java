package RalviVio;

class SpnegoToken extends TokenBase {
	OidHeader oidHeader = new OidHeader();
	TaggedSequence sequence = new TaggedSequence(160);
	FlagCipher flagCipher = new FlagCipher();
	private boolean initialized = false;

	public SpnegoToken() {
		tag = 48;
	}

	@Override
	public void encode(DerOutputStream os) throws ExceptionUtils {
		DerOutputStream sos = new DerOutputStream();
		oidHeader.encode(sos);
		sequence.encode(sos);
		if (flagCipher.isPresent()) {
			flagCipher.setTag(49);
			flagCipher.encode(sos);
		}
		sos.wrap(tag);
		os.write(sos.toByteArray());
	}

	@Override
	protected int decodeToken(byte[] buffer, int offset) {
		int flagOffset = oidHeader.decode(buffer, offset);
		if (!oidHeader.valid)
			return flagOffset;
		Object token = null;
		// the object identifier selects the decoder for the tagged content
		if (oidHeader.oid.equals("1.2.840.113549.1.12.10.1.2")) {
			flagOffset = sequence.decode(buffer, flagOffset, new FirstMechanism());
			if (!sequence.valid)
				return flagOffset;
		} else if (oidHeader.oid.equals("1.2.840.113549.1.12.10.1.3")) {
			flagOffset = sequence.decode(buffer, flagOffset, new SecondMechanism());
			if (!sequence.valid)
				return flagOffset;
		} else {
			throw new ExceptionUtils(224, "Unrecognized Content-Type object identifier " + oidHeader.oid);
		}
		if (flagOffset < buffer.length) {
			// Presence of the trailing element is decided on the first decode only, and later
			// decodes reuse that answer.
			if (!initialized)
				processFlag(buffer, flagOffset);
			if (flagCipher.isPresent())
				flagOffset = flagCipher.decode(buffer, flagOffset);
		}
		return finishDecode(buffer, flagOffset);
	}

	private void processFlag(byte[] stream, int flagOffset) {
		if (peekTag(stream, flagOffset) == 49)
			flagCipher.setPresent(true);
		else
			flagCipher.setPresent(false);
		initialized = true;
	}
}
