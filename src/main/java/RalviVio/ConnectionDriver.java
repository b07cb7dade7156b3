package RalviVio;

/**
 * What a client connection reports to the server that owns it, under the connection's key.
 */
public interface ConnectionDriver {
  void handleData(Object key, byte[] data, boolean printErrors);

  void handleClose(Object key, int reason, String error);

  void handleGoodbye(Object key);

  void handleConnected(Object key, int port, String configId);

  void handleAccepted(Object key, int port, String options);

  void handleAuthentication(String key, byte[] packet, String authName, String framedIpAddress,
      String mac, boolean[] options);

  void handleDebugMessage(String key, String message);
}
