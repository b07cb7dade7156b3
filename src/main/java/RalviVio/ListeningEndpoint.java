package RalviVio;

/**
 * Something that listens for connections on a TCP port.
 */
public interface ListeningEndpoint {
  void setListeningPort(int port) throws Exception;

  /** The port listened on; when 0 was set, the port the system chose. */
  int getListeningPort();
}
