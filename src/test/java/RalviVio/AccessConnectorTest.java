/*
 * Runs AccessConnector end to end against database files made in a JUnit temporary directory. Each
 * test first builds its file through a JDBC driver: UCanAccess for the .accdb files and SQLite for
 * the .db files. It then opens that file through the connector, giving only a Driver name and the
 * file path as DBQ. The rows helper sends any SQL through the connector and turns each result row
 * into one pipe-joined string, so the assertions compare plain lists of strings.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessConnectorTest {
  /**
   * JUnit injects a fresh directory for each test, so file names such as shop.db only need to be
   * unique within one test.
   */
  @TempDir
  File dir;

  /** An Access file with table Orders (key Id) holding two rows. */
  static AccessConnector access(File file) throws Exception {
    // The table is created directly through the JDBC driver, and newDatabaseVersion has it create
    // a new file in that format. The connection closes before the connector opens the same file.
    try (java.sql.Connection c = DriverManager.getConnection(
        "jdbc:ucanaccess://" + file + ";newDatabaseVersion=V2010");
        Statement s = c.createStatement()) {
      s.execute("CREATE TABLE Orders (Id LONG PRIMARY KEY, Item VARCHAR(50), Placed DATETIME)");
      s.execute("INSERT INTO Orders VALUES (1, 'pen', #2024-01-02 10:00:00#)");
      s.execute("INSERT INTO Orders VALUES (2, 'ink', #2024-03-04 11:30:00#)");
    }
    // Only the driver name and the file path reach the connector; the JDBC connection above has no
    // further part in the test.
    return connect("{Microsoft Access Driver (*.mdb, *.accdb)}", file);
  }

  static AccessConnector connect(String driver, File file) throws Exception {
    // The connector's only source is one ConnectionSource holding Driver and DBQ. The Access and
    // SQLite helpers differ only in the driver name they pass here.
    AccessConnector connector = new AccessConnector();
    ConnectionSource settings = new ConnectionSource();
    settings.setProperty("Driver", driver);
    settings.setProperty("DBQ", file.getPath());
    connector.addSource(settings);
    return connector;
  }

  static List<String> rows(Connection c, String sql) throws Exception {
    List<String> rows = new ArrayList<String>();
    // Every statement in these tests, DDL and DML included, goes through executeQuery this way:
    // wrapped in a ResultNode with 1, with no parameters and 0. The result is read to the end even
    // when it has no rows.
    ResultRows r = c.executeQuery(new ResultNode(SqlStatement.parse(sql), 1), null, 0);
    while (r.next()) {
      StringBuilder row = new StringBuilder();
      // Fields are read by index and joined with a pipe, so a row with Id 1 and Item pen becomes
      // 1|pen.
      for (int i = 0; i < r.getFields().length; i++) {
        row.append(i > 0 ? "|" : "").append(r.getValue(i));
      }
      rows.add(row.toString());
    }
    // The result is closed before the list is returned, so callers never hold it open.
    r.close();
    return rows;
  }

  @Test
  void readsTheMetadataOfAnAccessFile() throws Exception {
    AccessConnector c = access(new File(dir, "shop.accdb"));
    // The catalog is always reported as CData and the schema as Access, whatever the file. Asking
    // for any other schema gives an empty array, not an error.
    assertArrayEquals(new String[] { "CData" }, c.getCatalogs());
    assertEquals("Access", c.getSchemas(null)[0].getName());
    assertEquals(0, c.getSchemas("other").length);
    TableInfo[] tables = c.getTables(null, null, null);
    assertEquals(1, tables.length);
    // The name is upper-cased before comparing, so the assertion holds in whichever case the table
    // name comes back.
    assertEquals("ORDERS", tables[0].getName().toUpperCase());
    assertEquals("Access", tables[0].getSchema());
    ColumnInfo[] columns = c.getColumns(null, null, tables[0].getName());
    assertEquals(3, columns.length);
    // Columns come back in definition order: Id, the primary key, first, then Item.
    assertTrue(columns[0].isPrimaryKey());
    assertFalse(columns[1].isPrimaryKey());
    assertEquals(List.of("ID"), c.getIndexColumns(null, null, tables[0].getName()).stream()
        .map(String::toUpperCase).toList());
    c.close();
  }

  @Test
  void copiesATableAndUpsertsOneIntoAnother() throws Exception {
    AccessConnector c = access(new File(dir, "copy.accdb"));
    QualifiedName orders = new QualifiedName("Orders");
    QualifiedName copy = new QualifiedName("Orders copy");
    // With true, copyTable copies only the structure, so the copy is empty although Orders holds
    // two rows.
    c.copyTable(orders, copy, true);
    // The name contains a space, so the SQL needs the brackets.
    assertEquals(List.of(), rows(c, "SELECT Id FROM [Orders copy]"));
    // a second copy with createOnly replaces the first one
    c.copyTable(orders, copy, true);

    QualifiedName archive = new QualifiedName("Archive");
    // Archive is made through the connector itself. Its row 2 is there to be overwritten from
    // Orders, and its row 9, which Orders lacks, must survive.
    rows(c, "CREATE TABLE Archive (Id INT NOT NULL, Item VARCHAR(50), Placed DATETIME, PRIMARY KEY (Id))");
    rows(c, "INSERT INTO Archive (Id, Item) VALUES (2, 'old')");
    rows(c, "INSERT INTO Archive (Id, Item) VALUES (9, 'kept')");
    // updateTable upserts Orders into Archive by key: row 1 is inserted, row 2's Item changes from
    // old to ink, and row 9 is left alone, giving the three rows asserted below.
    c.updateTable(orders, archive);
    assertEquals(List.of("1|pen", "2|ink", "9|kept"), rows(c, "SELECT Id, Item FROM Archive ORDER BY Id"));
    c.close();
  }

  @Test
  void mapsTypesToAccessDdlAndRefusesDatesBefore1753() throws Exception {
    AccessConnector c = access(new File(dir, "types.accdb"));
    SqlDialect dialect = c.getDialect();
    // A length of 50 stays VARCHAR(50) and 300 becomes LONGTEXT, so the cutoff lies between the
    // two.
    assertEquals("VARCHAR(50)", dialect.getTypeName(Types.VARCHAR, 50));
    assertEquals("LONGTEXT", dialect.getTypeName(Types.VARCHAR, 300));
    // NUMERIC first goes through the connector's mapSqlType, and the dialect names the mapped type
    // CURRENCY.
    assertEquals("CURRENCY", dialect.getTypeName(c.mapSqlType(Types.NUMERIC), 0));
    assertEquals("BIT", dialect.getTypeName(Types.BOOLEAN, 0));
    assertEquals("DATETIME", dialect.getTypeName(Types.TIMESTAMP, 0));

    ParameterList p = new ParameterList();
    // The SQL names the parameter @d while the Parameter is named d. The successful update below
    // shows that binding matches them without the @ sign.
    p.add(new Parameter("d", Types.TIMESTAMP, Timestamp.valueOf("1700-05-01 00:00:00")));
    Exception e = assertThrows(SqlException.class, () -> c.executeQuery(new ResultNode(
        SqlStatement.parse("UPDATE Orders SET Placed = @d WHERE Id = 1"), 1), p, 0));
    // The refusal comes back as a SqlException carrying the driver's range message, and no row
    // changes.
    assertTrue(e.getMessage().contains("does not fall within the expected range"));
    // set replaces the parameter at index 0, and the same statement with a later timestamp
    // succeeds.
    p.set(0, new Parameter("d", Types.TIMESTAMP, Timestamp.valueOf("1999-05-01 00:00:00")));
    c.executeQuery(new ResultNode(SqlStatement.parse("UPDATE Orders SET Placed = @d WHERE Id = 1"), 1), p, 0);
    // Timestamp's toString adds the fraction of seconds, which is why the expected value ends in
    // .0.
    assertEquals(List.of("1999-05-01 00:00:00.0"), rows(c, "SELECT Placed FROM Orders WHERE Id = 1"));
    c.close();
  }

  /** A SQLite file with table Orders (key Id) holding two rows, through the bridge. */
  static AccessConnector sqlite(File file) throws Exception {
    // items uses INTEGER PRIMARY KEY, which SQLite makes its rowid, while Orders uses a plain INT
    // key. The multi-row VALUES form is SQLite syntax.
    try (java.sql.Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
        Statement s = db.createStatement()) {
      s.execute("CREATE TABLE items (id INTEGER PRIMARY KEY, name TEXT)");
      s.execute("INSERT INTO items VALUES (1, 'a'), (2, 'b')");
      s.execute("CREATE TABLE Orders (Id INT PRIMARY KEY, Item TEXT)");
      s.execute("INSERT INTO Orders VALUES (1, 'pen'), (2, 'ink')");
    }
    // The connector class is the same as for Access; only the driver name changes.
    return connect("SQLite3 ODBC Driver", file);
  }

  @Test
  void takesASqliteFileThroughTheSameBridge() throws Exception {
    AccessConnector c = sqlite(new File(dir, "shop.db"));
    // items2 gets the structure only. The upsert that follows inserts both rows because items2
    // starts empty.
    c.copyTable(new QualifiedName("items"), new QualifiedName("items2"), true);
    c.updateTable(new QualifiedName("items"), new QualifiedName("items2"));
    assertEquals(List.of("1|a", "2|b"), rows(c, "SELECT id, name FROM items2 ORDER BY id"));
    // items is keyed by its rowid (INTEGER PRIMARY KEY), so the matching row is updated
    rows(c, "UPDATE items2 SET name = 'B' WHERE id = 2");
    // The reverse upsert matches rows on id: row 2 of items takes B and row 1 stays a.
    c.updateTable(new QualifiedName("items2"), new QualifiedName("items"));
    assertEquals(List.of("1|a", "2|B"), rows(c, "SELECT id, name FROM items ORDER BY id"));
    c.close();
  }

  @Test
  void backsUpATableAndRestoresItAfterAChange() throws Exception {
    // UCanAccess cannot open tables named with parentheses, so the backup runs on SQLite
    AccessConnector c = sqlite(new File(dir, "backup.db"));
    List<String> log = new ArrayList<String>();
    // Logged events are collected in a list so the failure message can be checked at the end;
    // onMessageWithData is ignored.
    BackupTableCleanerImpl cleaner = new BackupTableCleanerImpl(c, new ErrorLogger(new LogListener() {
      public void onMessage(int level, String prefix, String event) {
        log.add(event);
      }

      public void onMessageWithData(int level, String prefix, String event, byte[] data) {
      }
    }));
    QualifiedName orders = new QualifiedName("Orders");
    // Restoring before any backup exists leaves FLAG_BACKUP unset and does not throw.
    cleaner.restoreBackupTable(orders);
    assertFalse(cleaner.hasFlag(BackupTableCleaner.FLAG_BACKUP));
    // The backup copies both rows of Orders into Orders(cdata_backup_table) and sets FLAG_BACKUP.
    cleaner.createBackupTable(orders);
    assertTrue(cleaner.hasFlag(BackupTableCleaner.FLAG_BACKUP));
    assertEquals(List.of("1|pen", "2|ink"), rows(c, "SELECT Id, Item FROM [Orders(cdata_backup_table)] ORDER BY Id"));

    // Both rows change, one deleted and one edited, so the restore must bring back exactly the
    // backed-up rows and set FLAG_RESTORED.
    rows(c, "DELETE FROM Orders WHERE Id = 1");
    rows(c, "UPDATE Orders SET Item = 'changed' WHERE Id = 2");
    cleaner.restoreBackupTable(orders);
    assertTrue(cleaner.hasFlag(BackupTableCleaner.FLAG_RESTORED));
    assertEquals(List.of("1|pen", "2|ink"), rows(c, "SELECT Id, Item FROM Orders ORDER BY Id"));
    // The file holds only items and Orders, so a count of 2 shows the backup table no longer
    // counts among the tables after the restore.
    assertEquals(2, c.getTables(null, null, null).length);

    // a backup that cannot be made is logged and thrown
    Exception e = assertThrows(Exception.class, () -> cleaner.createBackupTable(new QualifiedName("Missing")));
    // The first logged event names the missing table, and log.toString() is the message shown if
    // the assertion fails.
    assertTrue(log.get(0).contains("Unable to create the backup table of the 'Missing'"), log.toString());
    c.close();
  }

  @Test
  void answersTheMetaTablesFromTheProviderFilledOnce() throws Exception {
    AccessConnector c = sqlite(new File(dir, "meta.db"));
    // Both tables appear with the connector's fixed catalog CData and schema Access, sorted by
    // name.
    assertEquals(List.of("Orders|TABLE|CData|Access", "items|TABLE|CData|Access"),
        rows(c, "SELECT TableName, TableType, CatalogName, SchemaName FROM asys_tables ORDER BY TableName"));
    // Columns are found by ParentId, which is the bracketed catalog, schema and table. DataType
    // comes back in the source's own lower-case type names.
    assertEquals(List.of("Id|1|int", "Item|2|text"), rows(c,
        "SELECT ColumnName, Ordinal, DataType FROM asys_tablecolumns WHERE ParentId = '[CData][Access][Orders]' ORDER BY Ordinal"));
    // The primary key is listed as a constraint named from the table and the column.
    assertEquals(List.of("pk_Orders_Id|PRIMARY KEY"), rows(c,
        "SELECT ConstraintName, ConstraintType FROM asys_constraints WHERE TableName = 'Orders'"));
    // filled the first time only: a new table shows after the meta tables are dropped
    rows(c, "CREATE TABLE later (x INT)");
    // Still 2: the table created after the first fill does not show yet.
    assertEquals(2, rows(c, "SELECT Id FROM asys_tables").size());
    // The failing query, with the unknown function NOPE, is what drops the meta tables here, so
    // the next query refills them and counts 3.
    assertThrows(Exception.class, () -> rows(c, "SELECT NOPE(Id) FROM asys_tables"));
    assertEquals(3, rows(c, "SELECT Id FROM asys_tables").size());
    c.close();
  }

  @Test
  void eachConnectionHasMetaTablesOfItsOwn() throws Exception {
    AccessConnector shop = sqlite(new File(dir, "shop.db"));
    // This test's own directory holds a fresh shop.db with the two tables.
    assertEquals(2, rows(shop, "SELECT TableName FROM asys_tables").size());
    File other = new File(dir, "other.db");
    try (java.sql.Connection db = DriverManager.getConnection("jdbc:sqlite:" + other);
        Statement s = db.createStatement()) {
      s.execute("CREATE TABLE solo (x INT)");
    }
    // A second connector on other.db sees only solo, so the meta tables filled for shop are not
    // shared between connections.
    assertEquals(List.of("solo"), rows(connect("SQLite3 ODBC Driver", other), "SELECT TableName FROM asys_tables"));
  }
}
