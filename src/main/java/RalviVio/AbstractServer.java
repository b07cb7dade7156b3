/*
 * Listens on a loopback socket with a daemon acceptor thread, and gives each accepted socket a
 * numeric key. It asks fireConnectionAccepted whether to keep the socket. If kept, it stores a
 * session and a ClientConnection under that key in two maps and starts a daemon reader thread. The
 * connection's callbacks (handleData, handleClose and the others) come back by that key: data goes
 * to the session under the session's monitor, and handleClose removes both entries and fires
 * fireClosed. Port and listening state change under the lock passed in, while the keep-alive,
 * limit and certificate fields are read without it.
 */
package RalviVio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A TCP server on the loopback address: each accepted socket gets a ClientConnection, which
 * reads it, and a session (createSession), which answers it; the connections are kept by key.
 * Keep-alive, the connection limit and the TLS certificate apply to the connections accepted
 * after they are set.
 */
public abstract class AbstractServer implements ConnectionDriver, ListeningEndpoint {
  /**
   * What a session's channel needs for TLS: the server's SSL context (null without a
   * certificate) and whether clients must present certificates.
   */
  public static final class ChannelOptions {
    private final SSLContext sslContext;
    private final boolean authenticateClients;

    ChannelOptions(SSLContext sslContext, boolean authenticateClients) {
      this.sslContext = sslContext;
      this.authenticateClients = authenticateClients;
    }

    public SSLContext getSslContext() {
      return sslContext;
    }

    public boolean isAuthenticateClients() {
      return authenticateClients;
    }
  }

  private final Object parent;
  private final Object lock;
  /**
   * The port used for the next bind; getListeningPort reports the bound port instead while
   * listening, so setting 0 binds a free port and getListeningPort then returns that port, not 0.
   */
  private int port = 3306;
  private boolean keepAlive;
  private int keepAliveTime;
  private int keepAliveInterval;
  private int maxConnections;
  private ServerCertificate sslCert;
  private boolean sslAuthenticateClients;
  private ServerSocket serverSocket;
  private Thread acceptor;
  /**
   * Incremented under the lock before use, so the first key is "1" and no key is handed out twice.
   */
  private int nextKey;
  /**
   * Both maps are keyed by the same key string; Hashtable lets the acceptor, reader and caller
   * threads use them without the lock.
   */
  private final Map<String, ClientConnection> connections = new Hashtable<String, ClientConnection>();
  private final Map<String, ConnectionThread> sessions = new Hashtable<String, ConnectionThread>();

  protected AbstractServer(Object parent, Object lock) {
    this.parent = parent;
    this.lock = lock;
  }

  /**
   * The result must be a ConnectionThread, because accept casts it to one.
   */
  protected abstract BaseConnection createSession(Socket socket, String key);

  /**
   * accept is a one-element array that the handler may set to false to refuse the socket.
   */
  protected abstract void fireConnectionAccepted(String connectionId, int port, boolean[] accept);

  protected abstract void fireConnected(String connectionId, int port, String configId);

  protected abstract void fireClosed(String connectionId, int port, String groupName);

  protected abstract void fireConnectionEvent(String connectionId, int port, String event);

  public abstract void fireNotification(String connectionId, int port, String text, String detail);

  public abstract void fireMessage(Object destination, String message);

  @Override
  public void setListeningPort(int port) throws Exception {
    // If binding the new port throws, the new port stays stored and the server is left not
    // listening.
    synchronized (lock) {
      boolean listening = serverSocket != null;
      setListening(false);
      this.port = port;
      setListening(listening);
    }
  }

  @Override
  public int getListeningPort() {
    synchronized (lock) {
      return serverSocket != null ? serverSocket.getLocalPort() : port;
    }
  }

  /**
   * Starts or stops accepting connections; the connections already accepted stay open.
   */
  public void setListening(boolean listening) throws IOException {
    synchronized (lock) {
      if (listening && serverSocket == null) {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSocket = socket;
        // The thread gets the local socket, not the field, so after a restart an old thread never
        // reads the new listener.
        acceptor = new Thread(() -> accept(socket), "accept-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
      } else if (!listening && serverSocket != null) {
        serverSocket.close();
        serverSocket = null;
        try {
          // The kernel keeps the port open until the thread blocked in accept has left it.
          acceptor.join(1000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  private void accept(ServerSocket listener) {
    // Closing the listener makes accept throw; the isClosed check then keeps that expected error
    // from being reported and ends the loop.
    while (!listener.isClosed()) {
      Socket socket;
      try {
        socket = listener.accept();
      } catch (IOException e) {
        if (!listener.isClosed()) {
          reportError(this, 0, ExceptionUtils.getMessage(e));
        }
        continue;
      }
      String key;
      synchronized (lock) {
        key = String.valueOf(++nextKey);
      }
      // Here the limit is checked, and the fire method may still change the answer: with a limit
      // of 2 and two open connections the array starts false.
      boolean[] accept = { maxConnections <= 0 || connections.size() < maxConnections };
      fireConnectionAccepted(key, socket.getLocalPort(), accept);
      if (!accept[0]) {
        try {
          socket.close();
        } catch (IOException e) {
          // Refused anyway.
        }
        continue;
      }
      try {
        // Socket options are set before the session and connection exist.
        configure(socket);
        ConnectionThread session = (ConnectionThread) createSession(socket, key);
        ClientConnection connection = new ClientConnection(this, socket, parent, key);
        // Both maps are filled before authentication starts and the reader runs, so the first
        // callbacks find the key.
        sessions.put(key, session);
        connections.put(key, connection);
        fireConnected(key, socket.getPort(), null);
        session.startAuthentication();
        Thread reader = new Thread(connection::run, "connection-" + key);
        reader.setDaemon(true);
        reader.start();
      } catch (Exception e) {
        // The key is the message source, so the failure can be matched to the refused connection.
        reportFailure(key, 0, ExceptionUtils.getMessage(e));
        closeConnection(key);
      }
    }
  }

  /**
   * Keep-alive times are kept in milliseconds and sent as whole seconds, at least 1: 2500 gives 2,
   * 400 gives 1. Each option is set only when keep-alive is on, the time is positive and the
   * platform supports it.
   */
  private void configure(Socket socket) throws IOException {
    socket.setTcpNoDelay(true);
    socket.setKeepAlive(keepAlive);
    if (keepAlive && keepAliveTime > 0
        && socket.supportedOptions().contains(jdk.net.ExtendedSocketOptions.TCP_KEEPIDLE)) {
      socket.setOption(jdk.net.ExtendedSocketOptions.TCP_KEEPIDLE, Math.max(1, keepAliveTime / 1000));
    }
    if (keepAlive && keepAliveInterval > 0
        && socket.supportedOptions().contains(jdk.net.ExtendedSocketOptions.TCP_KEEPINTERVAL)) {
      socket.setOption(jdk.net.ExtendedSocketOptions.TCP_KEEPINTERVAL, Math.max(1, keepAliveInterval / 1000));
    }
  }

  @Override
  public void handleData(Object key, byte[] data, boolean printErrors) {
    // Data for a key that was already removed is dropped.
    ConnectionThread session = sessions.get(key);
    if (session == null) {
      return;
    }
    try {
      // Locking the session keeps its data handling from overlapping with other code that locks
      // the same session.
      synchronized (session) {
        session.onDataReceived(data, printErrors);
      }
    } catch (RuntimeException e) {
      // A runtime failure in the session closes the connection; the map entries are removed only
      // when handleClose runs.
      reportFailure(key, 0, ExceptionUtils.getMessage(e));
      closeConnection((String) key);
      return;
    }
    BaseConnection connection = connections.get(key);
    // After each packet, once the session knows its user, the user and password are copied to the
    // connection.
    if (connection != null && session.getUser() != null) {
      connection.setCredentials(session.getUser(), session.getPassword());
    }
  }

  @Override
  public void handleClose(Object key, int reason, String error) {
    // remove gives null for a key that is already gone, and the event then reports port 0.
    ClientConnection connection = connections.remove(key);
    sessions.remove(key);
    if (error != null) {
      reportError(key, reason, error);
    }
    fireClosed((String) key, connection == null ? 0 : connection.socket.getPort(), null);
  }

  @Override
  public void handleGoodbye(Object key) {
    // The listening port is reported here, not the client's port.
    fireConnectionEvent((String) key, getListeningPort(), "goodbye");
  }

  @Override
  public void handleConnected(Object key, int port, String configId) {
    fireConnected((String) key, port, configId);
  }

  @Override
  public void handleAccepted(Object key, int port, String options) {
    fireConnectionEvent((String) key, port, "accepted " + options);
  }

  @Override
  public void handleAuthentication(String key, byte[] packet, String authName,
      String framedIpAddress, String mac, boolean[] options) {
    // Only the authentication name goes on, as the notification's detail.
    fireNotification(key, getListeningPort(), "authentication", authName);
  }

  @Override
  public void handleDebugMessage(String key, String message) {
    fireNotification(key, getListeningPort(), "debug", message);
  }

  /** The open connections by key. */
  public Map<String, ClientConnection> getConnections() {
    // The live map, not a copy; callers see later changes and must not expect a snapshot.
    return connections;
  }

  public void closeConnection(String key) {
    ClientConnection connection = connections.get(key);
    if (connection != null) {
      connection.close();
    }
  }

  /** Closes every connection; the server goes on listening. */
  public void resetServer() {
    // The keys are copied first because closing a connection may remove entries while the loop
    // runs.
    for (String key : new ArrayList<String>(connections.keySet())) {
      closeConnection(key);
    }
  }

  public void stop() {
    try {
      // Listening stops first, so no new connection is accepted while the open ones are closed.
      setListening(false);
    } catch (IOException e) {
      reportError(this, 0, ExceptionUtils.getMessage(e));
    }
    resetServer();
  }

  public void setKeepAlive(boolean enabled) {
    keepAlive = enabled;
  }

  public void setKeepAliveTime(int milliseconds) {
    keepAliveTime = milliseconds;
  }

  public void setKeepAliveInterval(int milliseconds) {
    keepAliveInterval = milliseconds;
  }

  /** The most connections open at once; 0 for no limit. */
  public void setMaxConnections(int max) {
    maxConnections = max;
  }

  public void setSSLCert(ServerCertificate certificate) {
    sslCert = certificate;
  }

  public ServerCertificate getSSLCert() {
    return sslCert;
  }

  public void setSSLAuthenticateClients(boolean authenticate) {
    sslAuthenticateClients = authenticate;
  }

  public ChannelOptions getChannelOptions() {
    // The field is read once, so a setSSLCert during this call cannot mix two certificates.
    ServerCertificate cert = sslCert;
    if (cert == null) {
      return new ChannelOptions(null, false);
    }
    try {
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(cert.getKeyStore(), cert.getPassword());
      SSLContext context = SSLContext.getInstance("TLS");
      // A new context is built on every call; null trust managers and random make JSSE use its
      // defaults.
      context.init(keys.getKeyManagers(), null, null);
      return new ChannelOptions(context, sslAuthenticateClients);
    } catch (Exception e) {
      throw new ApiException(e);
    }
  }

  /**
   * Asks for ("name") or sets ("name=value") an option of the server: KeepAlive, KeepAliveTime,
   * KeepAliveInterval, MaxConnections or ListeningPort.
   */
  protected String config(ServerOption option) {
    // names and values are parallel, and the index also picks the setter: "MaxConnections" set to
    // 10 hits index 3, calls setMaxConnections(10) and returns "". A query returns the current
    // value as text, such as "0".
    String[] names = { "KeepAlive", "KeepAliveTime", "KeepAliveInterval", "MaxConnections", "ListeningPort" };
    String[] values = { "" + keepAlive, "" + keepAliveTime, "" + keepAliveInterval, "" + maxConnections,
        "" + getListeningPort() };
    for (int i = 0; i < names.length; i++) {
      if (option.hasName(names[i])) {
        if (option.isQuery()) {
          return values[i];
        }
        try {
          switch (i) {
            case 0: setKeepAlive(option.getBooleanValue()); break;
            case 1: setKeepAliveTime(Integer.parseInt(option.getValue())); break;
            case 2: setKeepAliveInterval(Integer.parseInt(option.getValue())); break;
            case 3: setMaxConnections(Integer.parseInt(option.getValue())); break;
            default: setListeningPort(Integer.parseInt(option.getValue()));
          }
        } catch (Exception e) {
          // Any failure becomes this message, including a number that does not parse and a bind
          // error from ListeningPort.
          throw new ApiException("Config", "The value of " + names[i] + " is not valid: " + option.getValue());
        }
        return "";
      }
    }
    throw new ApiException("Config", "The option '" + option.getName() + "' is not known.");
  }

  public void reportError(Object source, int id, String message) {
    // Messages read "Error <id>: <message>"; reportFailure uses "Failure" the same way.
    fireMessage(source, "Error " + id + ": " + message);
  }

  public void reportFailure(Object source, int id, String message) {
    fireMessage(source, "Failure " + id + ": " + message);
  }
}
