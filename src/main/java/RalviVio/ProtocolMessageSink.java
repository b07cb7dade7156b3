/*
 * Extends Writer with callbacks for status messages, error codes, warnings, failures and
 * completion, plus described columns, parameters and raw data chunks.
 */
package RalviVio;

public  interface ProtocolMessageSink extends Writer
{
	public abstract void onStatusMessage(String paramString1, int paramInt, String paramString2);

	public abstract void onErrorCode(int paramInt, String paramString);

	public abstract void onWarning(int paramInt, String paramString);

	public abstract void onDone();

	public abstract void onFailure(int paramInt, String paramString);

	public abstract void onColumnDescribed(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, int paramInt3, String paramString5, int[] paramArrayOfInt);

	public abstract void onParameter(String paramString1, int paramInt1, int paramInt2, String paramString2);

	/**
	 * onData passes a byte array together with three further ints and two strings.
	 */
	public abstract void onData(int paramInt1, byte[] paramArrayOfByte, int paramInt2, int paramInt3, String paramString1, String paramString2, int paramInt4);
}
