/*
 * Tests stored-procedure support of the JDBC connector on an in-memory Derby database whose
 * procedures and function run the static Java methods of this class. connect opens the shared
 * connector once and creates PRICE, LABEL and TWICE; every test then works on that one database,
 * and the last test reaches it through MysqlRemoteServer. The tests cover a table backup and
 * restore, output parameters returned as a row, a return value converted to the type asked, JDBC
 * parameter metadata, and a CALL from a MariaDB JDBC client.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProcedureCallTest {
  /**
   * One connector for all tests; the routines created in connect live in its in-memory database
   * while the JVM runs.
   */
  static JdbcConnector derby;

  /** The body of procedure PRICE(IN NET INT, INOUT TOTAL INT, OUT NOTE VARCHAR(20)). */
  public static void price(int net, int[] total, String[] note) {
    total[0] += net * 2;
    note[0] = "net " + net;
  }

  /** The body of procedure LABEL(IN NET INT, OUT NOTE VARCHAR(20)). */
  public static void label(int net, String[] note) {
    note[0] = "net " + net;
  }

  /** The body of function TWICE(X INT) RETURNS INT. */
  public static int twice(int x) {
    return 2 * x;
  }

  @BeforeAll
  static void connect() throws Exception {
    Hashtable<String, String> settings = new Hashtable<String, String>();
    settings.put("connectionstring", "jdbc:derby:memory:calls;create=true");
    // The factory picks the connector by driver class; create=true makes the in-memory database
    // named calls.
    derby = (JdbcConnector) new ConnectionFactory(null).create("org.apache.derby.jdbc.EmbeddedDriver", settings);
    derby.open();
    try (Statement s = derby.connection.createStatement()) {
      // PARAMETER STYLE JAVA with EXTERNAL NAME binds each routine to a static method of this
      // class.
      s.execute("CREATE PROCEDURE PRICE(IN NET INT, INOUT TOTAL INT, OUT NOTE VARCHAR(20)) PARAMETER STYLE JAVA"
          + " NO SQL LANGUAGE JAVA EXTERNAL NAME 'RalviVio.ProcedureCallTest.price'");
      s.execute("CREATE PROCEDURE LABEL(IN NET INT, OUT NOTE VARCHAR(20)) PARAMETER STYLE JAVA"
          + " NO SQL LANGUAGE JAVA EXTERNAL NAME 'RalviVio.ProcedureCallTest.label'");
      s.execute("CREATE FUNCTION TWICE(X INT) RETURNS INT PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA"
          + " EXTERNAL NAME 'RalviVio.ProcedureCallTest.twice'");
    }
  }

  @Test
  void aBackupOnDerbyGivesEveryValueBack() throws Exception {
    try (Statement s = derby.connection.createStatement()) {
      // 5000000000 is above the INT limit of 2,147,483,647 and 10.50 keeps a trailing zero, so the
      // restore must keep BIGINT width and DECIMAL scale.
      s.execute("CREATE TABLE STOCK (ID INT PRIMARY KEY, PRICE DECIMAL(8,2), UNITS BIGINT)");
      s.execute("INSERT INTO STOCK VALUES (1, 10.50, 5000000000), (2, 99.99, 7)");
    }
    BackupTableCleanerImpl cleaner = new BackupTableCleanerImpl(derby, null);
    QualifiedName stock = new QualifiedName("STOCK");
    // The backup is taken before the delete so the restore can bring row 1 back.
    cleaner.createBackupTable(stock);
    AccessConnectorTest.rows(derby, "DELETE FROM STOCK WHERE ID = 1");
    cleaner.restoreBackupTable(stock);
    assertEquals(List.of("1|10.50|5000000000", "2|99.99|7"), AccessConnectorTest.rows(derby,
        "SELECT ID, PRICE, UNITS FROM STOCK ORDER BY ID"));
  }

  @Test
  void callsAProcedureAndReadsItsOutputParameters() throws Exception {
    ParameterList values = new ParameterList();
    // Only IN and INOUT values are given; the OUT parameter NOTE gets no entry.
    values.add(new Parameter("NET", Types.INTEGER, 5));
    values.add(new Parameter("TOTAL", Types.INTEGER, 100));
    ResultRows rows = derby.executeProcedure(SqlStatement.parse("PRICE"), values);
    // Only TOTAL and NOTE, the parameters that carry values out, become fields; NET is input only.
    assertEquals(List.of("TOTAL", "NOTE"), List.of(rows.getFields()[0].getName(), rows.getFields()[1].getName()));
    assertTrue(rows.next());
    // TOTAL is 100 + 5 * 2 = 110, read back as text.
    assertEquals("110", rows.getValue(0));
    assertEquals("net 5", rows.getValue(1));
    assertFalse(rows.next());
  }

  @Test
  void readsTheReturnValueConvertedToTheTypeAsked() throws Exception {
    CallableStatement call = derby.connection.prepareCall("{? = call TWICE(?)}");
    ParameterList columns = new ParameterList();
    // RETURN_VALUE is the output slot at index 1 of the {? = call} escape; X at index 2 is input.
    columns.add(new Parameter("RETURN_VALUE", Types.INTEGER, null));
    columns.get(0).setDirection(TransferMode.MODE_OUTPUT);
    columns.add(new Parameter("X", Types.INTEGER, 21));
    call.registerOutParameter(1, Types.INTEGER);
    call.setInt(2, 21);
    call.execute();
    CallableResultSet result = new CallableResultSet(call, columns, derby);
    // Only the return value counts as a result column.
    assertEquals(1, result.getColumns().length);
    // The same returned 42 comes back as Integer, String or Long, as asked.
    assertEquals(42, result.getReturnValue(Types.INTEGER));
    assertEquals("42", result.getReturnValue(Types.VARCHAR));
    assertEquals(42L, result.getReturnValue(Types.BIGINT));
    // The column is found whatever the case of its name; an unknown name gives null.
    assertEquals(42, result.getValue("return_value", -99));
    assertNull(result.getValue("nosuch", Types.VARCHAR));
  }

  @Test
  void describesTheParametersInJdbcTerms() throws Exception {
    ProcedureInfo info = new ProcedureInfo(null, null, "PRICE", null, derby.getProcedureParameters(null, null, "PRICE"));
    ProcedureParameterMetaData meta = new ProcedureParameterMetaData(info) { };
    assertEquals(3, meta.getParameterCount());
    assertEquals("NET", meta.getParameterName(1));
    // Modes use JDBC ParameterMetaData constants, where 1 is parameterModeIn and 4
    // parameterModeOut.
    assertEquals(1, meta.getParameterMode(1));
    assertEquals(1, meta.getParameterMode(2));
    assertEquals(4, meta.getParameterMode(3));
    assertEquals("int", meta.getParameterTypeName(1));
    assertEquals("java.lang.String", meta.getParameterClassName(3));
    // Derby describes INT with a precision of 10 digits; 1 for nullability is parameterNullable.
    assertEquals(10, meta.getPrecision(1));
    assertEquals(1, meta.isNullable(1));
    // Positions are numbered 1 to 3, so 0 and 4 throw.
    assertThrows(SQLException.class, () -> meta.getParameterName(0));
    assertThrows(SQLException.class, () -> meta.getParameterName(4));
    // The count can shrink but cannot grow past the described parameters.
    assertThrows(SQLException.class, () -> meta.setParameterCount(4));
    meta.setParameterCount(2);
    // 12 is Types.VARCHAR, the answer for a position with no type set; setParameterType replaces
    // it.
    assertEquals(12, meta.getParameterTypeOrDefault(2));
    meta.setParameterType(2, Types.INTEGER);
    assertEquals(Types.INTEGER, meta.getParameterTypeOrDefault(2));
    // After shrinking to 2 parameters, position 3 is out of range.
    assertThrows(SQLException.class, () -> meta.getParameterType(3));
  }

  @Test
  void aClientCallsAProcedureThroughTheServer(@TempDir Path dir) throws Exception {
    MysqlRemoteServer server = new MysqlRemoteServer(null);
    // The log listener drops every message.
    server.setLogListener(new LogListener() {
      public void onMessage(int level, String prefix, String event) {
      }

      public void onMessageWithData(int level, String prefix, String event, byte[] data) {
      }
    });
    // Port 0 lets the server take a free port, read back through getListeningPort.
    ServerStart.start(server, 0, "alice", "secret", dir.resolve("shop.db").toString());
    // The database calls opens the same in-memory Derby database without create, so LABEL exists
    // there.
    server.addDatabase("calls", ConnectorHandler.PROVIDER_NAME,
        "ProviderName=org.apache.derby.jdbc.EmbeddedDriver;ConnectionString='jdbc:derby:memory:calls'");
    try (java.sql.Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:"
        + server.getListeningPort() + "/calls?user=alice&password=secret");
        Statement s = c.createStatement(); ResultSet rows = s.executeQuery("CALL LABEL(7)")) {
      assertTrue(rows.next());
      assertEquals("net 7", rows.getString("NOTE"));
    } finally {
      server.stop();
    }
  }
}
