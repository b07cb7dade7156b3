package RalviVio;

/**
 * Starts the MySQL remote server the way its host does: it checks the host's licence, as a host
 * must before it turns MySQL remoting on, and behind that check logs to the console, sets the
 * port, registers the engine of user databases, adds a user and a database, and starts the
 * server. The host and its licence are not part of this project, so
 * there is no licence type here and the start stops at the check with its message.
 */
public final class ServerStart {
  /** The licence type of the host; this project has none. */
  private static final String LICENSE_TYPE = null;

  private ServerStart() {
  }

  public static void main(String[] args) {
    MysqlRemoteServer server = new MysqlRemoteServer(null);
    try {
      server.checkLicense(LICENSE_TYPE, "Professional or Enterprise edition");
      server.setLogListener(new LogListener() {
        @Override
        public void onMessage(int level, String prefix, String event) {
          System.out.println(level + " " + prefix + " " + event);
        }

        @Override
        public void onMessageWithData(int level, String prefix, String event, byte[] data) {
          onMessage(level, prefix, event);
        }
      });
      start(server, 3306, "admin", "admin", "shop.db");
    } catch (Exception e) {
      System.err.println(ExceptionUtils.getMessage(e));
      System.exit(1);
    }
  }

  /**
   * What the host does once the licence allows it: the port (0 for one the system chooses), the
   * engine "JDBC" (ConnectorEngine), a user with its password, the database "shop" kept in the
   * SQLite file given (made when missing), and the start.
   */
  public static void start(MysqlRemoteServer server, int port, String user, String password,
      String shopFile) throws Exception {
    server.setPort(port);
    server.registerEngine(ConnectorHandler.PROVIDER_NAME, new ConnectorEngine());
    server.addUser(user, password);
    server.addDatabase("shop", ConnectorHandler.PROVIDER_NAME,
        "ProviderName=sun.jdbc.odbc.JdbcOdbcDriver;Driver=SQLite3;DBQ='" + shopFile + "'");
    server.start();
  }
}
