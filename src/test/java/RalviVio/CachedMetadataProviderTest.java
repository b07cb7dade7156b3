/*
 * Checks that CachedMetadataProvider keeps table, column and procedure-parameter metadata in front
 * of a Connection, so a repeated request with the same arguments does not reach the source again.
 * CountingSource counts every call that gets through, and the tests compare that count after pairs
 * of identical requests. One test also checks SqlValue's conversion of text to Java values.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Types;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CachedMetadataProviderTest {
  /** Counts the metadata calls that reach the source. */
  static class CountingSource implements Connection {
    int calls;

    @Override
    public TableInfo[] getTables(String catalog, String schema, String mask) {
      calls++;
      // The owner value contains a semicolon and an equals sign, so the round trip through the
      // cache shows that such characters survive.
      Hashtable extra = new Hashtable();
      extra.put("owner", "a;b=c");
      // The schema empty gives no tables. A null mask names the table t; otherwise the mask itself
      // becomes the table's name.
      return "empty".equals(schema) ? new TableInfo[0] : new TableInfo[] {
          new TableInfo("def", schema, mask == null ? "t" : mask, "TABLE", "p", "r", true, extra) };
    }

    @Override
    public FieldDescription[] getColumns(String catalog, String schema, String table) {
      calls++;
      return new FieldDescription[] {
          new FieldDescription("def", schema, table, "id", Types.INTEGER, 11, false, true, true) };
    }

    @Override
    public ParameterDefinition[] getProcedureParameters(String catalog, String schema, String procedure) {
      calls++;
      return new ParameterDefinition[] {
          new ParameterDefinition(1, "@a", null, schema, procedure, 0, Types.VARCHAR, 10, 20) };
    }
  }

  @Test
  void metadataAskedTwiceComesFromTheLocalCache(@TempDir Path dir) throws Exception {
    CountingSource source = new CountingSource();
    ResolveContext context = new ResolveContext();
    // The cache files go under the test's temporary directory.
    context.setProperty("cachelocation", dir.toString());
    context.setProperty("schema", "s");
    CachedMetadataProvider cache = new CachedMetadataProvider(context, source);

    cache.getTables(null, "shop", null);
    TableInfo table = cache.getTables(null, "shop", null)[0];
    // Two identical table requests cost one source call; columns and parameters below raise the
    // count by one each, to 2 and 3.
    assertEquals(1, source.calls);
    assertEquals("t", table.getName());
    assertEquals("shop", table.getSchema());
    assertTrue(table.isHidden());
    assertEquals("a;b=c", table.getExtraInfo().get("owner"));

    cache.getColumns(null, "shop", "t");
    FieldDescription column = cache.getColumns(null, "shop", "t")[0];
    assertEquals(2, source.calls);
    assertEquals(Types.INTEGER, column.getDataType());
    assertTrue(column.isPrimaryKey());
    assertFalse(column.isNullable());

    cache.getProcedureParameters(null, "shop", "p");
    assertEquals("@a", cache.getProcedureParameters(null, "shop", "p")[0].getName());
    assertEquals(3, source.calls);

    // An empty answer is not stored, so it is asked for again.
    cache.getTables(null, "empty", null);
    cache.getTables(null, "empty", null);
    // Each empty request reaches the source, so the count goes from 3 to 5.
    assertEquals(5, source.calls);

    // The table name and the procedure's schema pick the cached rows too.
    assertEquals("u", cache.getTables(null, "shop", "u")[0].getName());
    assertEquals("crm", cache.getProcedureParameters(null, "crm", "p")[0].getSchema());
  }

  @Test
  void valuesTakeTheJavaFormOfTheirType() {
    // 5000000000 is beyond the int range and comes back as a Long. Text that cannot be parsed as
    // DECIMAL is returned unchanged as a String.
    assertEquals(5000000000L, new SqlValue(Types.BIGINT, "5000000000").getValue());
    assertEquals(java.sql.Time.valueOf("10:15:00"), new SqlValue(Types.TIME, "10:15:00").getValue());
    assertEquals("n/a", new SqlValue(Types.DECIMAL, "n/a").getValue());
  }

  @Test
  void theCacheIsTakenFromTheSourceAddedToTheChain() throws Exception {
    CountingSource source = new CountingSource();
    // This provider gets no context at construction and no cachelocation at all. The
    // ResolveContext added later through addSource is still enough for the second request to be
    // served without a source call.
    CachedMetadataProvider cache = new CachedMetadataProvider(source);
    ResolveContext context = new ResolveContext();
    context.setProperty("schema", "added");
    cache.addSource(context);
    cache.getTables(null, "x", null);
    cache.getTables(null, "x", null);
    assertEquals(1, source.calls);
  }
}
