/*
 * Extends Writer with callbacks an implementor receives for messages (info, notice, warning code,
 * log, debug), for metadata about tables, indexes, types, binary items, columns, values and flags,
 * for counts, and for end and completion.
 */
package RalviVio;

public  interface ProtocolEventSink extends Writer
{
	public abstract void onInfo(String paramString1, int paramInt, String paramString2);

	public abstract void onNotice(int paramInt, String paramString);

	public abstract void onWarningCode(int paramInt, String paramString);

	public abstract void onEnd();

	public abstract void onLog(int paramInt, String paramString);

	public abstract void onDebug(int paramInt, String paramString);

	/**
	 * onTable takes nine strings and one int in fixed positions, so implementations must keep this
	 * exact argument order.
	 */
	public abstract void onTable(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt, String paramString5, String paramString6, String paramString7, String paramString8, String paramString9);

	public abstract void onIndex(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4);

	public abstract void onTypes(String paramString1, String paramString2, boolean[] paramArrayOfBoolean);

	public abstract void onBinary(String paramString1, String paramString2, String paramString3, String paramString4, boolean[] paramArrayOfBoolean);

	public abstract void onComplete();

	public abstract void onCount(int paramInt);

	public abstract void onColumn(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4, String[] paramArrayOfString, String paramString5, long paramLong, boolean[] paramArrayOfBoolean);

	/**
	 * onValue carries raw bytes together with a long, two ints, two strings and a boolean flag
	 * array.
	 */
	public abstract void onValue(int paramInt1, String paramString1, String paramString2, long paramLong, int paramInt2, byte[] paramArrayOfByte, boolean[] paramArrayOfBoolean);

	public abstract void onFlag(int paramInt, String paramString1, String paramString2, boolean paramBoolean);
}
