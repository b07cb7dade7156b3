package RalviVio;

import java.io.IOException;
import java.net.Socket;

/**
 * The session of one client connection: the server hands it what the client sends
 * (onDataReceived) after it has sent its greeting (startAuthentication); it answers through send.
 */
public abstract class ConnectionThread extends BaseConnection {
  private final AbstractServer server;
  private final String name;

  protected ConnectionThread(AbstractServer server, Socket socket, String threadName, String key) {
    super(server, socket, server);
    this.server = server;
    this.name = key;
  }

  public abstract void startAuthentication();

  public abstract void onDataReceived(byte[] data, boolean printErrors);

  public abstract void onError(int id, String message);

  public abstract void onFailure(int id, String message);

  public String getName() {
    return name;
  }

  /** The client's port. */
  public int getLocalAddress() {
    return socket.getPort();
  }

  /**
   * Sends bytes to the client; a failure to write is reported through onFailure.
   */
  public void send(byte[] data, int flags) {
    try {
      send(data);
    } catch (IOException e) {
      onFailure(1, ExceptionUtils.getMessage(e));
    }
  }

  @Override
  public void stopReading() {
    super.stopReading();
    BaseConnection connection = server.getConnections().get(name);
    if (connection != null) {
      connection.stopReading();
    }
  }

  public void closeConnection() {
    server.closeConnection(name);
  }

  public void disconnect() {
    closeConnection();
  }
}
