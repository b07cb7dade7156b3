/*
 * Starts one MysqlRemoteServer for the whole class through ServerStart, on a free port, with user
 * alice, password secret and a new SQLite file for the database shop. The tests drive it with the
 * MariaDB JDBC driver. For commands the driver never sends, they use RawClient, which speaks the
 * packet protocol over a plain socket. Recorder fills the shared log and events lists from the
 * server's threads, so those lists are synchronized and tests only check that entries are present.
 * Tests that narrow rights, add databases or stop the server undo that before they end.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server as its start runs it (behind the licence check), used by MariaDB Connector/J and by
 * a few raw protocol commands the driver does not send.
 */
class MysqlRemoteServerTest {
  /**
   * Shared by all tests; theHostsCalls stops it and restarts it on the same port.
   */
  static MysqlRemoteServer server;
  static int port;
  /**
   * Each entry holds the level and the event text, for example "2 COM_STMT_PREPARE".
   */
  static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
  static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Listens to both the log and the server events; it keeps event names and ids and drops any data
   * passed with them.
   */
  static class Recorder implements LogListener, ServerEventListener {
    public void onMessage(int level, String prefix, String event) { log.add(level + " " + event); }
    public void onMessageWithData(int level, String prefix, String event, byte[] data) { }
    public void onConnectionAccepted(String id, int port, boolean[] accept) { events.add("accepted " + id); }
    public void onConnected(String id, int port, String configId) { events.add("connected " + id); }
    public void onClosed(String id, int port, String group) { events.add("closed " + id); }
    public void onConnectionEvent(String id, int port, String event) { events.add("event " + event); }
    public void onNotification(String id, int port, String text, String detail) { events.add("notice " + text); }
    public void onMessage(Object destination, String message) { events.add("message " + message); }
    public void onDataIn(String id, byte[] data) { events.add("in " + id); }
    public void onDataOut(String id, byte[] data) { events.add("out " + id); }
  }

  @BeforeAll
  static void start() throws Exception {
    server = new MysqlRemoteServer(null);
    Recorder recorder = new Recorder();
    server.setLogListener(recorder);
    server.setEventListener(recorder);
    // Port 0 lets the system pick a free port, which is read back after the start.
    ServerStart.start(server, 0, "alice", "secret", shopFile());
    port = server.getListeningPort();
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  /** A new SQLite file for the database "shop". */
  static String shopFile() throws Exception {
    // Each call makes a new temporary directory, so no two servers share a file.
    return Files.createTempDirectory("shop").resolve("shop.db").toString();
  }

  static java.sql.Connection connect(String options) throws SQLException {
    // The empty path after the port means no database is selected at login; extra options are
    // appended to the query string.
    return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/?user=alice&password=secret" + options);
  }

  static List<String> column(java.sql.Connection c, String sql, int column) throws SQLException {
    List<String> values = new ArrayList<String>();
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      while (rs.next()) {
        values.add(rs.getString(column));
      }
    }
    return values;
  }

  @Test
  void loginChecksTheUserAndPassword() throws Exception {
    try (java.sql.Connection c = connect("")) {
      assertEquals(List.of("1"), column(c, "SELECT 1", 1));
    }
    // A wrong password and an unknown user must both be refused.
    for (String user : new String[] { "user=alice&password=wrong", "user=bob&password=secret" }) {
      SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
          "jdbc:mariadb://127.0.0.1:" + port + "/?" + user));
      assertTrue(e.getMessage().contains("Access denied"), e.getMessage());
    }
    assertTrue(log.contains("2 User alice connected from 127.0.0.1:" + log.stream()
        .filter(l -> l.startsWith("2 User alice")).findFirst().get().split(":")[1]));
  }

  @Test
  void tlsWhenACertificateIsRegistered(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    String keystore = dir.resolve("server.p12").toString();
    // keytool from the running JDK makes a self-signed RSA key pair in a PKCS12 store, and a
    // non-zero exit fails the test.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", keystore,
        "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost").redirectErrorStream(true).start();
    assertEquals(0, keytool.waitFor());
    MysqlRemoteServer secured = new MysqlRemoteServer(null);
    try {
      secured.setLogListener(new Recorder());
      secured.registerCertificate(new ServerCertificate(keystore, "secret"));
      ServerStart.start(secured, 0, "alice", "secret", shopFile());
      // sslMode=trust makes the driver use TLS without checking the certificate.
      String url = "jdbc:mariadb://127.0.0.1:" + secured.getListeningPort() + "/?user=alice&password=secret&sslMode=trust";
      try (java.sql.Connection c = DriverManager.getConnection(url)) {
        assertEquals(List.of("shop"), column(c, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'shop'", 1));
      }
      // Registering the certificate alone already makes RequireSSL report true, and setting the
      // option again keeps it true.
      assertEquals("true", secured.config(new ServerOption("RequireSSL")));
      secured.setParameter("RequireSSL", "true");
      assertEquals("true", secured.config(new ServerOption("RequireSSL")));
    } finally {
      secured.stop();
    }
    // The class's server has no certificate, so a client that insists on TLS is refused.
    assertThrows(SQLException.class, () -> DriverManager.getConnection(
        "jdbc:mariadb://127.0.0.1:" + port + "/?user=alice&password=secret&sslMode=trust"));
  }

  @Test
  void sessionCommands() throws Exception {
    try (java.sql.Connection c = connect("")) {
      assertTrue(c.isValid(5));
      c.setCatalog("shop");
      // SHOW TABLES names its column after the current database, here Tables_in_shop.
      assertEquals(List.of("Tables_in_shop"), List.of(c.createStatement().executeQuery("SHOW TABLES")
          .getMetaData().getColumnLabel(1)));
      // Narrows alice's rights on shop to SELECT; the finally block restores 255 because the
      // server is shared.
      server.setAttribute("shop", "alice", AccessChecker.SELECT);
      try {
        SQLException e = assertThrows(SQLException.class, () -> c.setCatalog("information_schema_x"));
        assertTrue(e.getMessage().contains("Access denied"), e.getMessage());
        assertThrows(SQLException.class, () -> column(c, "SHOW TABLES FROM shop", 1));
      } finally {
        server.setAttribute("shop", "alice", 255);
      }
    }
    try (RawClient raw = new RawClient()) {
      // Command 4 with a table name answers with one packet per column (five for SCHEMATA), then a
      // packet starting with 0xFE.
      List<byte[]> fields = raw.command(4, "SCHEMATA\0");
      assertEquals(6, fields.size());
      assertTrue(new String(fields.get(1), StandardCharsets.UTF_8).contains("SCHEMA_NAME"));
      assertEquals((byte) 0xFE, fields.get(5)[0]);
      // An unsupported command gets an error packet starting with 0xFF that names the command
      // number.
      byte[] error = raw.command(9, "").get(0);
      assertEquals((byte) 0xFF, error[0]);
      assertTrue(new String(error, StandardCharsets.UTF_8).contains("The command '9' is not supported."));
      // Command 14 is answered with a packet starting with 0.
      assertEquals((byte) 0, raw.command(14, "").get(0)[0]);
      // After command 1 the server closes the socket, so the next read returns -1.
      raw.send(1, "");
      assertEquals(-1, raw.in.read());
    }
  }

  @Test
  void sqlTextAnsweredByTheServer() throws Exception {
    // allowMultiQueries lets one execute call send several statements, which the test uses further
    // down.
    try (java.sql.Connection c = connect("&allowMultiQueries=true")) {
      assertTrue(column(c, "SHOW DATABASES", 1).containsAll(List.of("INFORMATION_SCHEMA", "mysql", "shop")));
      // The information schema tables come in the order SCHEMATA, TABLES, COLUMNS.
      assertEquals(List.of("SCHEMATA", "TABLES", "COLUMNS"), column(c, "SHOW FULL TABLES FROM information_schema", 1));
      assertEquals(List.of("TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE"),
          column(c, "SHOW COLUMNS FROM TABLES FROM information_schema", 1));
      assertEquals(List.of(), column(c, "SHOW INDEX FROM information_schema.TABLES", 1));
      // The second column holds the CREATE TABLE text, written with backquoted names.
      assertTrue(column(c, "SHOW CREATE TABLE information_schema.SCHEMATA", 2).get(0)
          .startsWith("CREATE TABLE `SCHEMATA` (\n  `CATALOG_NAME` varchar(64)"));
      assertEquals(List.of("SCHEMATA", "TABLES", "COLUMNS"), column(c, "SHOW TABLE STATUS FROM information_schema", 1));
      // The LIKE pattern filters variable names, here down to the two character_set_c variables.
      assertEquals(List.of("character_set_client", "character_set_connection"),
          column(c, "SHOW VARIABLES LIKE 'character_set_c%'", 1));
      assertEquals(List.of("utf8", "utf8mb4"), column(c, "SHOW CHARACTER SET LIKE 'utf8%'", 1));
      assertEquals(List.of("utf8mb4_general_ci"), column(c, "SHOW COLLATION WHERE Collation LIKE '%mb4_gen%'", 1));
      assertEquals(List.of(), column(c, "SHOW STATUS", 1));
      assertEquals(List.of(), column(c, "SHOW WARNINGS", 1));

      Statement s = c.createStatement();
      // SET NAMES sets the result character set. The SET CHARACTER SET below sets the connection
      // one, which then reads utf8 even though utf8mb4 was given.
      s.execute("SET NAMES latin1 COLLATE latin1_swedish_ci");
      assertEquals(List.of("latin1"), column(c, "SELECT @@character_set_results", 1));
      // One SET can hold several assignments: a character set, a user variable and a session
      // variable.
      s.execute("SET CHARACTER SET utf8mb4, @x = 'y', SESSION wait_timeout = 5");
      assertEquals(List.of("utf8"), column(c, "SELECT @@session.character_set_connection", 1));
      assertEquals(List.of("y"), column(c, "SELECT @x", 1));
      assertEquals(List.of("5"), column(c, "SELECT @@wait_timeout", 1));
      SQLException unknown = assertThrows(SQLException.class, () -> s.execute("SET nosuch = 1"));
      assertTrue(unknown.getMessage().contains("The variable 'nosuch' cannot be found."));
      s.execute("USE shop");
      assertEquals(List.of("shop"), column(c, "SELECT DATABASE()", 1));
      assertEquals(List.of(MysqlProtocol.SERVER_VERSION), column(c, "SELECT @@version", 1));
      assertEquals(List.of("alice"), column(c, "SELECT USER()", 1));
      assertEquals(List.of("0"), column(c, "SELECT LAST_INSERT_ID()", 1));
      assertTrue(Integer.parseInt(column(c, "SELECT CONNECTION_ID()", 1).get(0)) > 0);
      // Transaction and grant statements are accepted without error.
      s.execute("START TRANSACTION; COMMIT; GRANT SELECT ON shop.* TO alice; ROLLBACK");

      // The first result is a result set; getMoreResults moves to the second and then reports that
      // none are left.
      assertTrue(s.execute("SELECT 1; SELECT 'a', 'b'"));
      assertTrue(s.getMoreResults());
      ResultSet second = s.getResultSet();
      assertTrue(second.next());
      assertEquals("b", second.getString(2));
      assertFalse(s.getMoreResults());
      SQLException syntax = assertThrows(SQLException.class, () -> s.execute("SELECT * FROM"));
      // The error for the cut-off statement mentions that parsing reached the end.
      assertTrue(syntax.getMessage().contains("the end"), syntax.getMessage());
    }
  }

  @Test
  void aUserDatabaseKeptInASqliteFile(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    String file = dir.resolve("sales.db").toString();
    // The table is created directly through the SQLite JDBC driver before the server knows about
    // the file.
    try (java.sql.Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
        Statement s = db.createStatement()) {
      s.execute("CREATE TABLE items (id INT PRIMARY KEY, name TEXT, price REAL)");
      s.execute("INSERT INTO items VALUES (1, 'pen', 1.5), (2, 'ink', 3.0), (3, 'pad', 2.25)");
    }
    // The connection string names the file in DBQ. The database is dropped in finally so the
    // shared server does not keep it.
    server.addDatabase("sales", ConnectorHandler.PROVIDER_NAME,
        "ProviderName=sun.jdbc.odbc.JdbcOdbcDriver;Driver=SQLite3;DBQ='" + file + "'");
    try (java.sql.Connection c = connect("")) {
      Statement s = c.createStatement();
      s.execute("USE sales");
      assertEquals(List.of("items"), column(c, "SHOW TABLES", 1));
      assertEquals(List.of("id", "name", "price"), column(c, "SHOW COLUMNS FROM items", 1));
      // The rows priced above 2 are ink at 3.0 and pad at 2.25, ordered by price.
      assertEquals(List.of("pad", "ink"), column(c, "SELECT name FROM items WHERE price > 2 ORDER BY price", 1));
      assertEquals(1, s.executeUpdate("INSERT INTO items (id, name, price) VALUES (4, 'cap', 0.5)"));
      // pen at 1.5 and the new cap at 0.5 are under 2, so two rows change.
      assertEquals(2, s.executeUpdate("UPDATE items SET price = 1 WHERE price < 2"));
      assertEquals(1, s.executeUpdate("DELETE FROM items WHERE name = 'ink'"));
      assertEquals(List.of("pen", "pad", "cap"), column(c, "SELECT id, name FROM items ORDER BY id", 2));
      // pen and cap now cost 1, shown as 1.0, and ink was deleted.
      assertEquals(List.of("1.0", "2.25", "1.0"), column(c, "SELECT price FROM items ORDER BY id", 1));
      // The SQLite database also shows in INFORMATION_SCHEMA.
      assertEquals(List.of("items"), column(c,
          "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'sales'", 1));
      assertEquals(List.of("id", "name", "price"), column(c,
          "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'sales' ORDER BY ORDINAL_POSITION", 1));
    } finally {
      server.dropDatabase("sales");
    }
  }

  @Test
  void informationSchemaThroughTheHandlerChain() throws Exception {
    try (java.sql.Connection c = connect("")) {
      assertEquals(List.of("COLUMNS", "SCHEMATA"), column(c, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
          + "WHERE TABLE_SCHEMA = 'information_schema' ORDER BY TABLE_NAME LIMIT 2", 1));
    }
  }

  @Test
  void preparedStatements() throws Exception {
    // useServerPrepStmts makes the driver prepare statements on the server. With the cache off,
    // closing a statement sends a close command, which the log checks below expect.
    try (java.sql.Connection c = connect("&useServerPrepStmts=true&cachePrepStmts=false")) {
      try (PreparedStatement p = c.prepareStatement(
          "SELECT TABLE_NAME, ORDINAL_POSITION FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND ORDINAL_POSITION > ?")) {
        p.setString(1, "SCHEMATA");
        p.setInt(2, 3);
        try (ResultSet rs = p.executeQuery()) {
          assertTrue(rs.next());
          assertEquals("SCHEMATA", rs.getString(1));
          // The SCHEMATA columns above position 3 are at positions 4 and 5, so there are exactly
          // two rows.
          assertEquals(4, rs.getLong(2));
          assertTrue(rs.next());
          assertFalse(rs.next());
        }
        // A character stream goes to the server as long data before execution, which puts
        // COM_STMT_SEND_LONG_DATA in the log.
        p.setCharacterStream(1, new StringReader("TABLES"));
        p.setInt(2, 0);
        try (ResultSet rs = p.executeQuery()) {
          int rows = 0;
          while (rs.next()) {
            rows++;
          }
          // TABLES has four columns, all above position 0.
          assertEquals(4, rows);
        }
        // Setting a plain string again after the stream must bring back the first result.
        p.setString(1, "SCHEMATA");
        p.setInt(2, 3);
        try (ResultSet rs = p.executeQuery()) {
          assertTrue(rs.next());
          assertEquals(4, rs.getLong(2));
        }
      }
    }
    assertTrue(log.contains("2 COM_STMT_PREPARE") && log.contains("2 COM_STMT_EXECUTE")
        && log.contains("2 COM_STMT_SEND_LONG_DATA") && log.contains("2 COM_STMT_CLOSE"), log.toString());
    try (RawClient raw = new RawClient()) {
      // Command 22 first answers with a packet starting with 0, which ends command(). A parameter
      // definition and an EOF follow, then a column definition and an EOF, and these are read one
      // by one.
      List<byte[]> prepared = raw.command(22, "SELECT ?");
      assertEquals(0, prepared.get(0)[0]);
      raw.read();
      assertEquals((byte) 0xFE, raw.read()[0]);
      raw.read();
      assertEquals((byte) 0xFE, raw.read()[0]);
      // Bytes 1 to 4 of the first answer packet are the statement id. They are carried as
      // ISO-8859-1 text so that each byte goes back unchanged.
      byte[] id = java.util.Arrays.copyOfRange(prepared.get(0), 1, 5);
      String sid = new String(id, StandardCharsets.ISO_8859_1);
      // command() stops at the EOF after the column definitions. The row, which itself starts with
      // 0, and the final EOF are then read one by one.
      raw.command(23, sid + "\0\1\0\0\0\0\1\3\0\7\0\0\0");
      byte[] row = raw.read();
      raw.read();
      // A second execution without the types reads the value with the types sent before.
      List<byte[]> again = raw.command(23, sid + "\0\1\0\0\0\0\0\7\0\0\0");
      assertEquals((byte) 0xFE, again.get(again.size() - 1)[0]);
      assertArrayEquals(row, raw.read());
      raw.read();
      // Command 26 with a live statement id is answered with a packet starting with 0.
      assertEquals(0, raw.command(26, new String(id, StandardCharsets.ISO_8859_1)).get(0)[0]);
      // Command 25 gets no answer, so it is sent without waiting. After it the id is unknown, and
      // command 26 fails.
      raw.send(25, new String(id, StandardCharsets.ISO_8859_1));
      byte[] error = raw.command(26, new String(id, StandardCharsets.ISO_8859_1)).get(0);
      assertTrue(new String(error, StandardCharsets.UTF_8).contains("No prepared SQL statement."));
    }
  }

  @Test
  void aHandshakeReplyOfOnePacketIsAnswered() throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.setSoTimeout(5000);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      // The first three bytes give the length of the greeting's payload; the fourth, its sequence
      // byte, is skipped along with the payload.
      int greeting = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16;
      in.readFully(new byte[greeting + 1]);
      // This is a 32-byte payload with sequence 1 that ends after the fixed fields, with no user
      // name. The server must still answer it, here with an error packet.
      byte[] reply = new byte[36];
      reply[0] = 32;
      reply[3] = 1;
      reply[12] = 33;
      socket.getOutputStream().write(reply);
      // Skips the 4-byte header of the answer to reach its first byte.
      in.readFully(new byte[4]);
      assertEquals(0xFF, in.readUnsignedByte());
    }
  }

  @Test
  void theHostsCalls() throws Exception {
    assertEquals("MYSQL", server.getProtocolName());
    server.addDatabase("crm", MySqlHandler.PROVIDER_NAME, "database=crm");
    // Names are compared ignoring case, so CRM clashes with crm; an empty name is refused too.
    assertThrows(ApiException.class, () -> server.addDatabase("CRM", MySqlHandler.PROVIDER_NAME, ""));
    assertThrows(ApiException.class, () -> server.addDatabase("", MySqlHandler.PROVIDER_NAME, ""));
    assertTrue(List.of(server.listDatabases()).contains("crm"));
    assertNotNull(server.findDatabase("crm"));
    try (java.sql.Connection c = connect("")) {
      assertEquals(List.of("crm"), column(c, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'crm'", 1));
      server.dropDatabase("crm");
      // The INFORMATION_SCHEMA entry cannot be dropped and is still found under a lower-case name.
      server.dropDatabase("INFORMATION_SCHEMA");
      assertNull(server.findDatabase("crm"));
      assertNotNull(server.findDatabase("information_schema"));

      // Connection ids are numeric strings, and the largest among alice's connections is taken as
      // the one just opened.
      String id = server.getConnections().keySet().stream().filter(k -> server.getCredentials(k) != null
          && "alice".equals(server.getCredentials(k).getUser())).max(java.util.Comparator.comparingInt(Integer::parseInt)).get();
      assertTrue(server.isConnected(id));
      server.disconnect(id);
      // After the disconnect, the driver's next query fails.
      assertThrows(SQLException.class, () -> column(c, "SELECT 1", 1));
      assertFalse(server.isConnected(id));
    }
    server.addUser("bob", "pw");
    assertNotNull(server.findAccount("bob"));
    // A new user also shows up in listSchemas.
    assertTrue(List.of(server.listSchemas()).contains("bob"));
    server.dropEntry("bob");
    assertNull(server.findAccount("bob"));

    for (String option : new String[] { "EnableTransactions", "InternalDataTrace", "EnableGrant" }) {
      server.setParameter(option, "true");
      assertEquals("true", server.config(new ServerOption(option)));
    }
    server.setParameter("wait_timeout", "99");
    assertEquals("99", server.getSettings().getValue("wait_timeout"));
    // setParameter accepts a value that is not a string, and config returns it as text.
    server.setParameter("MaxConnections", 5);
    assertEquals("5", server.config(new ServerOption("MaxConnections")));
    assertThrows(ApiException.class, () -> server.setParameter("NoSuchOption", "x"));

    // Stopping refuses new connections. setPort with the old port and start then bring the server
    // back for the other tests.
    server.stop();
    assertThrows(SQLException.class, () -> connect(""));
    server.setPort(port);
    server.start();
    try (java.sql.Connection c = connect("")) {
      assertEquals(List.of("1"), column(c, "SELECT 1", 1));
    }
    // The Recorder must have seen data passing, a connect event and a close event.
    assertTrue(events.containsAll(List.of("in 1", "out 1")) || events.stream().anyMatch(e -> e.startsWith("in ")));
    assertTrue(events.stream().anyMatch(e -> e.startsWith("connected ")));
    assertTrue(events.stream().anyMatch(e -> e.startsWith("closed ")));
  }

  @Test
  void onlyTheNamedLicenceTypesAllowTheServer() throws Exception {
    // Each of these four types passes the check.
    for (String type : new String[] { "PRO", "ENT", "SRRF", "1SRV" }) {
      server.checkLicense(type, "x");
    }
    // Null, empty, lower-case and other types fail, and the message includes the edition passed as
    // the second argument.
    for (String type : new String[] { null, "", "pro", "TRIAL", "STD" }) {
      FunctionException e = assertThrows(FunctionException.class, () -> server.checkLicense(type, "server edition"));
      assertEquals("The MySQL Remoting feature is only available with a server license of the server edition.",
          e.getMessage());
    }
  }

  /**
   * A client that speaks the protocol itself, for the commands the driver never sends.
   */
  static class RawClient implements AutoCloseable {
    /**
     * Connecting and logging in happen in the constructor, so each RawClient starts as a logged-in
     * session.
     */
    final Socket socket = new Socket("127.0.0.1", port);
    final DataInputStream in = new DataInputStream(socket.getInputStream());
    final OutputStream out = socket.getOutputStream();

    RawClient() throws Exception {
      // The greeting holds a protocol byte followed by the null-terminated server version, and at
      // ends on that version's terminating zero.
      byte[] greeting = read();
      int at = 1;
      while (greeting[at] != 0) {
        at++;
      }
      byte[] scramble = new byte[20];
      // The 20-byte scramble comes in two parts: 8 bytes after the 4-byte connection id, and 12
      // bytes at at + 32, past the fixed greeting fields.
      System.arraycopy(greeting, at + 5, scramble, 0, 8);
      System.arraycopy(greeting, at + 32, scramble, 8, 12);
      // mysql_native_password sends SHA1(password) XOR SHA1(scramble + SHA1(SHA1(password))).
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      byte[] hash = sha1.digest("secret".getBytes(StandardCharsets.UTF_8));
      sha1.update(scramble);
      // sha1 already holds the scramble, so this digests the scramble followed by the double hash.
      byte[] mask = sha1.digest(MessageDigest.getInstance("SHA-1").digest(hash));
      for (int i = 0; i < 20; i++) {
        hash[i] ^= mask[i];
      }
      java.io.ByteArrayOutputStream response = new java.io.ByteArrayOutputStream();
      // Nine bytes of flags, maximum packet size and character set, then 23 zero bytes, come
      // before the user name, as the packet layout requires.
      response.write(new byte[] { (byte) 0x05, (byte) 0x82, 0x08, 0, 0, 0, 0, 1, 33 });
      response.write(new byte[23]);
      response.write("alice\0".getBytes(StandardCharsets.UTF_8));
      // The auth response is prefixed by its length, 20.
      response.write(20);
      response.write(hash);
      response.write("mysql_native_password\0".getBytes(StandardCharsets.UTF_8));
      // This is sequence 1 because the greeting was packet 0.
      write(1, response.toByteArray());
      // A first byte of 0 means the login was accepted.
      assertEquals(0, read()[0]);
    }

    byte[] read() throws Exception {
      // Each packet starts with a three-byte little-endian length and a sequence byte; read drops
      // the sequence byte.
      int length = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16;
      in.readUnsignedByte();
      byte[] payload = new byte[length];
      in.readFully(payload);
      return payload;
    }

    void write(int sequence, byte[] payload) throws Exception {
      // Uses the same header that read expects: three length bytes, lowest first, then the
      // sequence.
      out.write(new byte[] { (byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16), (byte) sequence });
      out.write(payload);
      out.flush();
    }

    void send(int command, String text) throws Exception {
      // ISO-8859-1 maps each char from 0 to 255 to one byte, so binary ids and zero bytes in the
      // text go out unchanged.
      byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
      byte[] payload = new byte[t.length + 1];
      payload[0] = (byte) command;
      System.arraycopy(t, 0, payload, 1, t.length);
      // Each command starts a new exchange, so its sequence is 0.
      write(0, payload);
    }

    /** The packets of the answer, up to its EOF, OK or error. */
    List<byte[]> command(int command, String text) throws Exception {
      send(command, text);
      List<byte[]> packets = new ArrayList<byte[]>();
      // Reading stops at the first packet starting with 0xFE, 0 or 0xFF. Any packets after it,
      // such as binary rows, must be read with read().
      do {
        packets.add(read());
      } while (packets.get(packets.size() - 1)[0] != (byte) 0xFE && packets.get(packets.size() - 1)[0] != 0
          && packets.get(packets.size() - 1)[0] != (byte) 0xFF);
      return packets;
    }

    @Override
    public void close() throws Exception {
      socket.close();
    }
  }
}
