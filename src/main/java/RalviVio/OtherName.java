package RalviVio;

/**
* An otherName of an alternative name: an object identifier followed by a tagged body
* whose structure is chosen by that identifier.
*/
class OtherName extends AsnStructure
{
	/** The object identifier that indicates the underlying structure. */
	AsnObjectId identifier;
	/** The body of the encoded structure. */
	AsnTaggedBody body;

	/**
	 * Constructs an otherName that uses the object identifier.
	 */
	public OtherName()
	{
		super();
		this.identifier = new AsnObjectId();
		this.body = new AsnTaggedBody(160);
		this.tag = 48;
	}

	@Override
	public void encode(AsnOutput c) throws AuthException
	{
		// Identifier and body are encoded into a separate buffer, and writeTag is applied there
		// before the bytes are copied into c.
		AsnOutput c1 = new AsnOutput();
		
		this.identifier.encode(c1);
		this.body.encode(c1);
		c1.writeTag(this.tag);
		
		c.write(c1.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] bytes, int index)
	{
		// An invalid identifier stops decoding at the index reached.
		index = this.identifier.decode(bytes, index);
		if(this.identifier.valid == false)
			return index;

		// The identifier selects which value type the body is decoded as.
		if(this.identifier.value
				.equals("1.3.6.1.4.1.311.20.2.3") == true)
		{
			index = this.body.decode(bytes, index, new PrincipalNameValue());
			if(this.body.valid == false)
				return index;
		}
		else if(this.identifier.value
				.equals("1.3.6.1.4.1.311.25.1") == true)
		{
			index = this.body.decode(bytes, index, new NtdsReplicationValue());
			if(this.body.valid == false)
				return index;
		}
		// Unrecognized or not implemented
		else
			throw new AuthException(224,
					"Unrecognized Content-Type object identifier " + this.identifier.value);


		// Reached after either known body.
		return this.completeDecode(bytes, index);
	}
}
