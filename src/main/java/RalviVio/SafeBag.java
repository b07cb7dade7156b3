/*
 * Reads and writes a bag made of an object identifier header, a content sequence tagged 160 and
 * optional attributes tagged 49, all inside an element tagged 48. Decoding picks a key-bag or
 * certificate-bag decoder for the content by the identifier.
 */
package RalviVio;

class SafeBag extends TokenBase {
	OidHeader oidHeader = new OidHeader();
	TaggedSequence sequence = new TaggedSequence(160);
	BagAttributes bagAttributes = new BagAttributes();
	private boolean initialized = false;

	public SafeBag() {
		tag = 48;
	}

	@Override
	public void encode(DerOutputStream os) throws ApiException {
		// The parts go into a separate stream first so that wrap can put the outer tag and length
		// around all of them.
		DerOutputStream sos = new DerOutputStream();
		oidHeader.encode(sos);
		sequence.encode(sos);
		if (bagAttributes.isPresent()) {
			// The attributes' tag is set to 49 before each encode, whatever tag they held.
			bagAttributes.setTag(49);
			bagAttributes.encode(sos);
		}
		sos.wrap(tag);
		os.write(sos.toByteArray());
	}

	@Override
	protected int decodeToken(byte[] buffer, int offset) {
		// Each step returns the offset after what it read; a failed header or sequence returns
		// that offset at once, without finishDecode.
		int flagOffset = oidHeader.decode(buffer, offset);
		if (!oidHeader.valid)
			return flagOffset;
		Object token = null;
		// the object identifier selects the decoder for the tagged content
		if (oidHeader.oid.equals("1.2.840.113549.1.12.10.1.2")) {
			flagOffset = sequence.decode(buffer, flagOffset, new ShroudedKeyBag());
			if (!sequence.valid)
				return flagOffset;
		} else if (oidHeader.oid.equals("1.2.840.113549.1.12.10.1.3")) {
			flagOffset = sequence.decode(buffer, flagOffset, new CertBag());
			if (!sequence.valid)
				return flagOffset;
		} else {
			// Any other identifier throws ApiException 224 instead of returning an offset.
			throw new ApiException(224, "Unrecognized Content-Type object identifier " + oidHeader.oid);
		}
		// When the content ends the buffer there are no bytes left for attributes, so neither the
		// flag nor the attributes are read.
		if (flagOffset < buffer.length) {
			// Presence of the trailing element is decided on the first decode only, and later
			// decodes reuse that answer.
			if (!initialized)
				processFlag(buffer, flagOffset);
			if (bagAttributes.isPresent())
				flagOffset = bagAttributes.decode(buffer, flagOffset);
		}
		return finishDecode(buffer, flagOffset);
	}

	private void processFlag(byte[] stream, int flagOffset) {
		// Looks at the next tag without moving the offset; only 49 marks the attributes present.
		if (peekTag(stream, flagOffset) == 49)
			bagAttributes.setPresent(true);
		else
			bagAttributes.setPresent(false);
		initialized = true;
	}
}
