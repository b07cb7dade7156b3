package RalviVio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * A TCP connection of the server: it reads its socket (or an attached stream) and hands what it
 * reads to onData, writes to its socket, and knows who logged in on it. The on* hooks do nothing
 * here.
 */
public abstract class BaseConnection {
  public static final byte[] DEFAULT_PAYLOAD = new byte[0];

  protected final Socket socket;
  protected final Object owner;
  protected final Object parent;
  private InputStream in;
  private volatile boolean reading = true;
  private String user;
  private String password;

  protected BaseConnection(Object owner, Socket socket, Object parent) {
    this.owner = owner;
    this.socket = socket;
    this.parent = parent;
  }

  public void attachStream(InputStream in) {
    this.in = in;
  }

  public String getRemoteAddress() {
    return socket == null ? null : socket.getInetAddress().getHostAddress();
  }

  /** TLS is the session's own channel, so the socket itself is never secured. */
  public boolean isSecured() {
    return false;
  }

  public boolean isConnected() {
    return socket != null && socket.isConnected() && !socket.isClosed();
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  public void setCredentials(String user, String password) {
    this.user = user;
    this.password = password;
  }

  public void setReadOnly(boolean readOnly) {
  }

  public boolean isReadOnly() {
    return false;
  }

  public void onStarted() {
  }

  public void onClose(int reason, String error) {
  }

  public void onGoodbye() {
  }

  public void onData(byte[] data, boolean printErrors) {
  }

  public void onConnected(int port, String configId) {
  }

  public void onAccepted(int port, String options) {
  }

  public void onAuthentication(byte[] packet, String authName, String framedIpAddress, String mac,
      boolean[] options) {
  }

  public void onDebugMessage(String message) {
  }

  /**
   * Reads until the stream ends or reading stops: onStarted, onData for each read, then
   * onGoodbye when the peer ended, and onClose (reason 0, or 1 with the error).
   */
  public void run() {
    onStarted();
    try {
      InputStream stream = in != null ? in : socket.getInputStream();
      byte[] buffer = new byte[16384];
      for (int n = stream.read(buffer); n > 0 && reading; n = stream.read(buffer)) {
        onData(Arrays.copyOf(buffer, n), false);
      }
      if (reading) {
        onGoodbye();
      }
      onClose(0, null);
    } catch (IOException e) {
      onClose(reading ? 1 : 0, reading ? ExceptionUtils.getMessage(e) : null);
    }
  }

  public void stopReading() {
    reading = false;
  }

  public void send(byte[] data) throws IOException {
    synchronized (socket) {
      OutputStream out = socket.getOutputStream();
      out.write(data);
      out.flush();
    }
  }

  public void close() {
    stopReading();
    try {
      socket.close();
    } catch (IOException e) {
      // Already closed.
    }
  }
}
