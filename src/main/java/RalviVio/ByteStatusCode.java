/*
 * A ByteCode whose only constructor passes the byte value -120.
 */
package RalviVio;

final class ByteStatusCode extends ByteCode
{
	protected ByteStatusCode()
	{
		super((byte)-120);
	}
}
