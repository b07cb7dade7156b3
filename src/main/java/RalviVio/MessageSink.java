package RalviVio;

/**
 * Interface which can be used by run-time message-sink modules.<br>
 */
public interface MessageSink extends Writer
{
	/**
	 * Only errors carry a source; warnings and codes take just a number and message.
	 */
	public abstract void logError(String source, int errorCode, String message);
	public abstract void logCode(int code, String message);
	public abstract void logWarning(int warningCode, String message);
}
