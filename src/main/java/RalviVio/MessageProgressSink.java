package RalviVio;

/***************************************************************
** Interface: MessageProgressSink
**
**	Description:
**		Receives messages tagged with a message type, and
**		progress notifications.
**
***************************************************************/
public interface MessageProgressSink 
{

	void notifyMessage(int messageType, String message);
	/**
	 * Takes a progress count i with a total; this interface enforces no range.
	 */
	void notifyProgress(long i, int total);
}
