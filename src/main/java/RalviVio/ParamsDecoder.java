package RalviVio;

/**
 * SEQUENCE (tag 0x30) holding an algorithm OID followed by optional parameters.
 */
class ParamsDecoder extends AsnElement {
	AsnObjectId algorithm = new AsnObjectId();
	public AsnElement sequence = new AsnElement();
	private boolean headerChecked = false;

	public ParamsDecoder()
	{
		super();
		tag = 0x30;

		// Parameters are optional but assumed present until checkTerminator finds the content ends
		// right after the OID.
		sequence.setRequired(false);
		sequence.setPresent(true);
	}

	@Override
	public void encode(AsnOutput os) throws EncodingException
	{
		AsnOutput bufEncoder = new AsnOutput();

		algorithm.encode(bufEncoder);
		if (sequence.isPresent())	// only write sequence if decoding determined it's present
			sequence.encode(bufEncoder);

		// build the sequence header and write the result out
		bufEncoder.writeHeader(tag);
		os.write(bufEncoder.toByteArray());
	}

	@Override
	protected int parseContent(byte[] bytes, int offset)
	{
		int imax = algorithm.decode(bytes, offset);
		// Stop if the OID is incomplete, or if indefinite-length input has no room left for a 00
		// 00 terminator.
		if (!algorithm.decoded || (indefiniteLength && imax+1 >= bytes.length))
			return imax;
		// The presence check runs only once per instance.
		if (!headerChecked)
			checkTerminator(algorithm.offset + algorithm.length, bytes, imax);
		if (sequence.isPresent())
		{
			// The OID picks the parameter type; any other OID keeps the generic element.
			if (algorithm.oid.equals("1.2.840.113549.1.1.10"))
				sequence = new PssParams();
			else if (algorithm.oid.equals("1.2.840.10045.2.1"))
				sequence = new AsnObjectId();
			else if (algorithm.oid.equals("1.2.840.113549.1.1.7"))
				sequence = new OaepParams();
			else if (algorithm.oid.equals("1.2.840.113549.1.1.9"))
				sequence = new PSourceParams();

			imax = sequence.decode(bytes, imax);

			// A partial decode returns without finishDecode.
			if (!sequence.decoded)
				return(imax);
			sequence.finishDecode();
		}
		return parseEnd(bytes, imax);
	}

	protected void checkTerminator(int termByteCount, byte[] bytes, int imax)
	{
		if (indefiniteLength)	// indefinite length
		{
			// a 00 00 terminator right here means there's no sequence
			if (byteAt(bytes, imax) == 0 && byteAt(bytes, imax+1) == 0)
				sequence.setPresent(false);
		}
		else if (termByteCount >= length)
			sequence.setPresent(false);	// if you hit the end without finding the sequence then there's no sequence
		headerChecked = true;
	}
}
