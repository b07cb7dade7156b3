package RalviVio;

/***************************************************************
** Interface: MessageSink2
**
**	Description:
**		Receives messages tagged with a message type, and
**		progress notifications.
**
***************************************************************/
public interface MessageSink2 
{

	void notifyMessage(int messageType, String message);
	/**
	 * Takes a progress count i with a total; this interface enforces no range.
	 */
	void notifyProgress(long i, int total);
}
