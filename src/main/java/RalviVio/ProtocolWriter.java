/*
 * Declares the outgoing calls: errors, info, warnings, status, notices, field definitions, rows
 * and values, prepare requests, type and column descriptions, binary data, end of data, counts,
 * indexes and large data.
 */
package RalviVio;

public abstract interface ProtocolWriter
{
	public abstract void sendError(int paramInt, String paramString);

	public abstract void sendInfo(String paramString1, int paramInt, String paramString2);

	public abstract void sendWarning(int paramInt, String paramString);

	public abstract void sendStatus(int paramInt);

	public abstract void sendNotice(int paramInt, String paramString);

	public abstract void sendFieldDefinition(String paramString1, String paramString2, String paramString3, String paramString4);

	public abstract void sendRow(String paramString1, String paramString2);

	public abstract void sendValue(String paramString1, String paramString2);

	public abstract void sendPrepare(int paramInt, String paramString1, String paramString2);

	public abstract void sendTypes(String paramString, boolean[] paramArrayOfBoolean);

	public abstract void sendColumn(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, boolean paramBoolean);

	/**
	 * sendBinary pairs raw bytes with three strings and a boolean flag array.
	 */
	public abstract void sendBinary(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, boolean[] paramArrayOfBoolean);

	public abstract void sendEof(String paramString);

	public abstract void sendCount(int paramInt);

	public abstract void sendIndex(String paramString1, int paramInt, String paramString2);

	/**
	 * sendLargeData takes two ints, a long and a byte array.
	 */
	public abstract void sendLargeData(int paramInt1, long paramLong, int paramInt2, byte[] paramArrayOfByte);
}
