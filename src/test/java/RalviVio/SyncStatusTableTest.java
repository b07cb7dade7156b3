/*
 * Checks that SyncStatusTable saves, loads and deletes one status row per query key. derbyContext
 * backs a ResolveContext with a named in-memory Derby database through JdbcConnector, and load
 * walks the rows of a key into bar-joined strings. The first test stores rows on that connection
 * and tells sources apart by the key properties registered in the static SalesforceCapabilities
 * registry. The second test gives a connection whose only DML operation is SELECT; the table then
 * keeps its rows in an embedded Derby database under the Location folder.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncStatusTableTest {
  @TempDir
  File dir;

  @AfterEach
  void forgetKeyProperties() {
    // The registry is static, so setting KeyProperties with no values stops the User key from
    // reaching the next test; the second test's rows then carry a null source.
    SalesforceCapabilities.capabilityRegistry.set(ConnectionProperty.KeyProperties);
  }

  /** A context whose connection is a Derby database of its own. */
  static ResolveContext derbyContext(String name, String user) throws Exception {
    ResolveContext context = new ResolveContext();
    // Derby shares an in-memory database by name within the JVM, so two contexts made with the
    // same name see the same tables; create=true makes the database on first use.
    context.setProperty("connectionstring", "jdbc:derby:memory:" + name + ";create=true");
    context.setProperty("user", user);
    new JdbcConnector().addSource(context);
    return context;
  }

  static List<String> load(SyncStatusTable table, String key) throws Exception {
    List<String> rows = new ArrayList<String>();
    table.load(key);
    while (table.moveNext()) {
      // The run time is rendered as epoch milliseconds so it can be compared with the value
      // computed from the parsed date.
      rows.add(table.getQuery() + "|" + table.getStatus() + "|" + table.getInfo() + "|" + table.getAffectedRows()
          + "|" + table.getOther() + "|" + table.getLastRunTime().toDate().getTime() + "|" + table.getSource());
    }
    return rows;
  }

  @Test
  void savesLoadsAndDeletesStatusRowsOnTheGivenConnection() throws Exception {
    // Registering User makes each row's source carry the connection's user, rendered as
    // "user=<name>;" in the assertion below.
    SalesforceCapabilities.capabilityRegistry.set(ConnectionProperty.KeyProperties, "User");
    ResolveContext context = derbyContext("given", "alice");
    SyncStatusTable table = SyncStatusTable.create(context, new ConnectionParams());
    DateParser run = DateParser.parse("2024-05-06 07:08:09");
    long time = run.toDate().getTime();
    assertEquals(List.of(), load(table, "REPLICATE [Account]"));

    // Both saves use the same key, so the second replaces the first: only the F row with 7 and "y"
    // loads. The third save is the only one given a last-modified time.
    table.save("REPLICATE [Account]", null, run, "S", "ok", 5, "x");
    table.save("REPLICATE [Account]", null, run, "F", "failed", 7, "y");
    table.save("REPLICATE [Lead]", run, run, "S", "", 1, null);
    assertEquals(List.of("REPLICATE [Account]|F|failed|7|y|" + time + "|user=alice;"), load(table, "REPLICATE [Account]"));
    assertEquals(run.toDate(), loadFirst(table, "REPLICATE [Lead]").getLastModTime().toDate());

    // another source of the same table sees none of these rows
    SalesforceCapabilities.capabilityRegistry.set(ConnectionProperty.KeyProperties, "User");
    ResolveContext bob = derbyContext("given", "bob");
    assertEquals(List.of(), load(SyncStatusTable.create(bob, new ConnectionParams()), "REPLICATE [Account]"));

    // a key longer than the column is kept as its hash
    String longKey = "REPLICATE [Account] " + "x".repeat(5000);
    table.save(longKey, null, run, "S", "i".repeat(4500), 2, null);
    table.load(longKey);
    assertTrue(table.moveNext());
    assertTrue(table.getQuery().startsWith("MD5:"));
    assertEquals(4000, table.getInfo().length());

    // Deleting one key removes only its rows; the other key's row remains.
    table.delete("REPLICATE [Account]");
    assertEquals(List.of(), load(table, "REPLICATE [Account]"));
    assertEquals(1, load(table, "REPLICATE [Lead]").size());
  }

  static SyncStatusTable loadFirst(SyncStatusTable table, String key) throws Exception {
    table.load(key);
    assertTrue(table.moveNext());
    return table;
  }

  @Test
  void keepsTheRowsInAnEmbeddedDerbyDatabaseWhenTheConnectionTakesNoChanges() throws Exception {
    ResolveContext context = new ResolveContext();
    context.setProperty("Location", new File(dir, "status").getPath());
    // The connection reports SELECT as its only DML operation, which here leads the table to use
    // the embedded database under Location.
    context.setConnection(new Connection() {
      @Override
      public ConnectionInfo getInfo() {
        ConnectionInfo info = new ConnectionInfo();
        info.dmlOperations = "SELECT";
        return info;
      }
    });
    SyncStatusTable table = SyncStatusTable.create(context, new ConnectionParams());
    DateParser run = DateParser.parse("2024-01-01 00:00:00");
    table.save("REPLICATE [Contact]", null, run, "S", "done", 3, "z");
    assertEquals(List.of("REPLICATE [Contact]|S|done|3|z|" + run.toDate().getTime() + "|null"),
        load(table, "REPLICATE [Contact]"));
    // Derby writes service.properties into a database folder, so this file shows that a database
    // was created at Location.
    assertTrue(new File(dir, "status/service.properties").exists());
    table.delete("REPLICATE [Contact]");
    assertEquals(List.of(), load(table, "REPLICATE [Contact]"));
  }
}
