/*
 * Callbacks a host implements to follow each connection, identified by its id and port, from
 * acceptance through data in and out to close.
 */
package RalviVio;

/**
 * What a host hears of the server's connections and traffic.
 */
public interface ServerEventListener {
  void onConnectionAccepted(String connectionId, int port, boolean[] accept);

  void onConnected(String connectionId, int port, String configId);

  void onClosed(String connectionId, int port, String groupName);

  void onConnectionEvent(String connectionId, int port, String event);

  void onNotification(String connectionId, int port, String text, String detail);

  void onMessage(Object destination, String message);

  void onDataIn(String connectionId, byte[] data);

  void onDataOut(String connectionId, byte[] data);
}
