package RalviVio;

/**
 * A protocol server as its host sees it: configured, given users, databases and engines, started
 * and stopped, and asked about its connections.
 */
public interface ProtocolHandler {
  String getProtocolName();

  /**
   * Refuses, with a FunctionException, a licence type that does not include the protocol.
   */
  void checkLicense(String module, String errorMessageKey) throws Exception;

  void setPort(int port) throws Exception;

  void setParameter(String name, Object value) throws Exception;

  void setKeepAlive(boolean enabled);

  void setKeepAliveTime(int milliseconds);

  void setKeepAliveInterval(int milliseconds);

  void setLogListener(LogListener listener) throws Exception;

  void setEventListener(ServerEventListener listener);

  void registerEngine(String name, StorageEngine engine);

  void registerCertificate(Object certificate) throws Exception;

  void addUser(String user, String password) throws Exception;

  void addDatabase(String name, String engineName, String connectionString) throws Exception;

  void setAttribute(String database, String name, int value) throws Exception;

  void start() throws Exception;

  void stop();

  void reset();

  boolean isConnected(String connectionId);

  void disconnect(String connectionId) throws Exception;

  Credentials getCredentials(String connectionId);
}
