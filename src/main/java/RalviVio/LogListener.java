package RalviVio;

/**
 * This interface is used to define a class as a recipient of log messages.
 */
public interface LogListener {

	/**
	 * An event handler fired when a log message is received.
	 */
	public void onMessage(int level, String prefix, String event);

	/**
	 * An event handler fired when a log message is received.
	 */
	public void onMessageWithData(int level, String prefix, String event, byte[] data);
}
