/*
 * Runs SQL against INFORMATION_SCHEMA through a MySqlHandler built over an in-memory catalog, with
 * ShopBackend registered as the schema handler of "shop". setUp rebuilds the catalog and the
 * handler before each test, so removing the handler in one test does not affect the others. The
 * query helper parses the text, runs it and turns the rows into lists, so each test compares a
 * whole result. The tests cover filters, functions, grouping, joins, subqueries, errors and the
 * handler's metadata calls.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * INFORMATION_SCHEMA through MySqlHandler, as the engine registry creates it, with the schema
 * handler of one database registered as addDatabase registers it.
 */
class MySqlHandlerTest {
  private MySqlHandler handler;

  /** A database with a table products(id key, name, price), orders(id, product) and a view. */
  static class ShopBackend extends BackendConnection {
    ShopBackend() {
      super("test", "shop");
    }

    @Override public void open() {}
    @Override public void close() {}
    @Override public void flush() {}
    @Override public String[] getCatalogs() { return new String[0]; }

    @Override
    public SchemaInfo[] getSchemas(String catalog) {
      return new SchemaInfo[] { new SchemaInfo(null, "shop", null) };
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema) {
      return new TableInfo[] { new TableInfo("def", schema, "products", "TABLE"),
          new TableInfo("def", schema, "orders", "TABLE") };
    }

    @Override
    public TableInfo[] getViews(String catalog, String schema) {
      return new TableInfo[] { new TableInfo("def", schema, "cheap", "VIEW") };
    }

    @Override
    public FieldDescription[] getColumns(String catalog, String schema, String table) {
      // The view has no columns, which is why the LEFT JOIN test returns a null column name for
      // it.
      if (table.equals("cheap")) {
        return new FieldDescription[0];
      }
      // Only products.id sets the last flag, and the COLUMNS test expects PRI as its key and
      // auto_increment in EXTRA.
      if (table.equals("products")) {
        return new FieldDescription[] {
            new FieldDescription("def", schema, table, "id", Types.INTEGER, 11, false, true, true),
            new FieldDescription("def", schema, table, "name", Types.VARCHAR, 40, true, false, false),
            new FieldDescription("def", schema, table, "price", Types.DECIMAL, 10, true, false, false) };
      }
      // Any other table name gets the two columns id and product; in this class that is only
      // "orders".
      return new FieldDescription[] {
          new FieldDescription("def", schema, table, "id", Types.INTEGER, 11, false, true, false),
          new FieldDescription("def", schema, table, "product", Types.INTEGER, 11, true, false, false) };
    }

    @Override public ProcedureInfo[] getProcedures(String catalog, String schema) { return new ProcedureInfo[0]; }
    @Override public ParameterDefinition[] getProcedureParameters(String c, String s, String p) { return new ParameterDefinition[0]; }
    @Override public ResultRows executeQuery(SqlStatement s, ParameterList p, int t) { return null; }
    @Override public int executeUpdate(SqlStatement s, ParameterList p) { return 0; }
    @Override public ResultRows fetchResults(SqlStatement s, ParameterList p) { return null; }
    @Override public SqlStatement prepare(SqlStatement s, ParameterList p) { return s; }
    @Override public ServerInfo getServerInfo() { return null; }
  }

  @BeforeEach
  void setUp() throws Exception {
    AbstractNodeStore catalog = new InMemoryCatalog();
    // crm is in the catalog but has no schema handler, so it shows in SCHEMATA yet has no tables.
    catalog.putNode(new SystemDatabase());
    catalog.putNode(new DatabaseEntry("shop", "shop", "test"));
    catalog.putNode(new DatabaseEntry("crm", "crm", "test"));
    catalog.putNode(new UserAccount("localhost", "alice", "hash"));
    handler = new MySqlHandler(catalog);
    // Only shop gets a backend; tablesAndColumnsOfARegisteredHandler removes it again for that
    // test only.
    handler.addSchemaHandler("shop", new ShopBackend());
  }

  private List<List<Object>> query(String sql) throws Exception {
    ResultRows rows = handler.executeQuery(SqlStatement.parse(sql), new ParameterList(), 0);
    List<List<Object>> result = new ArrayList<List<Object>>();
    while (rows.next()) {
      List<Object> row = new ArrayList<Object>();
      for (int i = 0; i < rows.getFields().length; i++) {
        Object v = rows.getValue(i);
        // BigDecimal values become plain strings so numbers compare as text; 124.0, for example,
        // stays "124.0" with no exponent. Other values stay as returned.
        row.add(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v);
      }
      result.add(row);
    }
    return result;
  }

  private static List<Object> row(Object... values) {
    // Arrays.asList, unlike List.of, allows the null elements that some expected rows contain.
    return java.util.Arrays.asList(values);
  }

  @Test
  void schemataListsTheCatalogAndTheMysqlSchema() throws Exception {
    // The expected order is alphabetical ignoring case, which puts crm before INFORMATION_SCHEMA.
    assertEquals(List.of(row("crm"), row("INFORMATION_SCHEMA"), row("MYSQL"), row("shop")),
        query("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA"));
  }

  @Test
  void tablesAndColumnsOfARegisteredHandler() throws Exception {
    // 'SHOP' still matches shop, <> removes the view, and the descending order puts products
    // before orders.
    assertEquals(List.of(row("products", "TABLE"), row("orders", "TABLE")),
        query("select table_name, table_type from information_schema.tables "
            + "where table_schema = 'SHOP' and table_type <> 'VIEW' order by table_name desc limit 2"));
    assertEquals(List.of(row("id", "integer", "auto_increment")),
        query("SELECT COLUMN_NAME, DATA_TYPE, EXTRA FROM INFORMATION_SCHEMA.COLUMNS "
            + "WHERE TABLE_NAME = 'products' AND COLUMN_KEY = 'PRI'"));
    // INFORMATION_SCHEMA lists its own three tables; ORDER BY 1 sorts by the first select column,
    // and LIMIT 2 keeps COLUMNS and SCHEMATA.
    assertEquals(List.of(row("COLUMNS"), row("SCHEMATA")),
        query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
            + "WHERE TABLE_SCHEMA = 'information_schema' ORDER BY 1 LIMIT 2"));

    handler.removeSchemaHandler("shop");
    // Once its handler is removed, shop lists no tables at all.
    assertEquals(List.of(), query("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'shop'"));
  }

  @Test
  void functionsOfTheRegisteredSets() throws Exception {
    // STR(123.95,6,1) rounds to one decimal, giving 124.0. PATINDEX counts from 1, so b in abc is
    // at 2. XML_EXTRACT joins every node matched by /a/b with the given separator.
    assertEquals(List.of(row("124.0", "2", "b", "x", "1;2")),
        query("SELECT STR(123.95,6,1), PATINDEX('%b%','abc'), COALESCE(NULL, 'b'), "
            + "UPDATE_VALUE('x'), XML_EXTRACT('<a><b>1</b><b>2</b></a>', '/a/b', ';')"));
    // STR(1.2367,4,3) would need 1.237, which is five characters, so the width of 4 cuts it to two
    // decimals: 1.24. In PATINDEX the dot is a literal, so '%a.c%' misses abc. '%b_' needs b
    // followed by exactly one character at the end of the string, which abcd lacks. A NULL string
    // gives NULL.
    assertEquals(List.of(row("0.57", "1.24", "1", "0", "0", null)),
        query("SELECT STR(0.57,4,2), STR(1.2367,4,3), PATINDEX('%','abc'), PATINDEX('%a.c%','abc'), "
            + "PATINDEX('%b_','abcd'), PATINDEX('%b%',NULL)"));
    FunctionException e = assertThrows(FunctionException.class, () -> query("SELECT NOSUCH(1)"));
    assertTrue(e.getMessage().contains("NOSUCH"));
  }

  @Test
  void whereOperators() throws Exception {
    // The three products columns have ORDINAL_POSITION 1, 2 and 3: id, name and price.
    String from = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'products' AND ";
    assertEquals(List.of(row("name")), query(from + "COLUMN_NAME LIKE 'n%'"));
    // Only name both contains an a and ends in e, so it is the one row removed.
    assertEquals(List.of(row("id"), row("price")), query(from + "COLUMN_NAME NOT LIKE '%a%e'"));
    // 'ID' matches id, so text comparison ignores case here; the NULL in the list matches nothing.
    assertEquals(List.of(row("id"), row("name")), query(from + "COLUMN_NAME IN ('ID', 'name', NULL)"));
    // With a NULL in the list, NOT IN is never true for a value outside the list, so no row
    // passes.
    assertEquals(List.of(), query(from + "COLUMN_NAME NOT IN ('ID', NULL)"));
    assertEquals(List.of(row("name"), row("price")), query(from + "ORDINAL_POSITION BETWEEN 2 AND 9"));
    assertEquals(List.of(row("id")), query(from + "ORDINAL_POSITION < 2"));
    assertEquals(List.of(row("id"), row("name")), query(from + "ORDINAL_POSITION <= 2"));
    assertEquals(List.of(row("price")), query(from + "ORDINAL_POSITION > 2"));
    // The decimal 2.0 compares equal to the integer 2.
    assertEquals(List.of(row("name"), row("price")), query(from + "ORDINAL_POSITION >= 2.0"));
    assertEquals(List.of(row("id"), row("price")), query(from + "ORDINAL_POSITION != 2"));
    assertEquals(List.of(row("id"), row("name"), row("price")),
        query(from + "(ORDINAL_POSITION = 1 OR NOT ORDINAL_POSITION = 1)"));
    assertEquals(List.of(row("id"), row("name"), row("price")), query(from + "CHARACTER_MAXIMUM_LENGTH IS NOT NULL"));
    // COLUMN_DEFAULT is null for every column, so both tests are unknown and no row passes.
    assertEquals(List.of(), query(from + "COLUMN_DEFAULT IS NOT NULL OR COLUMN_DEFAULT = 'x'"));
    // Only position 3 gives 3 * 2 - 1 = 5, and the EXTRA of price is an empty string, not null.
    assertEquals(List.of(row("price")), query(from + "ORDINAL_POSITION * 2 - 1 = 5 AND EXTRA = ''"));
  }

  @Test
  void groupingJoinsAndNestedQueries() throws Exception {
    // orders has positions 1 and 2, summing to 3; products has 1, 2 and 3, summing to 6. MIN and
    // MAX compare names as text, so price is the largest of id, name and price.
    assertEquals(List.of(row("orders", "2", "id", "product", "3"), row("products", "3", "id", "price", "6")),
        query("SELECT TABLE_NAME, COUNT(*), MIN(COLUMN_NAME), MAX(COLUMN_NAME), SUM(ORDINAL_POSITION) "
            + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'shop' GROUP BY TABLE_NAME "
            + "HAVING COUNT(*) > 1 ORDER BY TABLE_NAME"));
    // AND binds tighter than OR. The two orders rows plus products.price at position 3 give 3 rows
    // from 2 tables, and the AVG of 1, 2 and 3 is 2.
    assertEquals(List.of(row("2", "2")),
        query("SELECT COUNT(DISTINCT TABLE_NAME), AVG(ORDINAL_POSITION) FROM INFORMATION_SCHEMA.COLUMNS "
            + "WHERE TABLE_NAME = 'orders' OR TABLE_NAME = 'products' AND COLUMN_NAME = 'price'"));
    // An aggregate over no rows still yields one row, with COUNT 0 and MAX null.
    assertEquals(List.of(row("0", null)),
        query("SELECT COUNT(*), MAX(TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES WHERE 0 = 1"));

    assertEquals(List.of(row("orders", "TABLE", "id"), row("orders", "TABLE", "product")),
        query("SELECT t.TABLE_NAME, t.TABLE_TYPE, c.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLES t "
            + "JOIN INFORMATION_SCHEMA.COLUMNS c ON c.TABLE_NAME = t.TABLE_NAME "
            + "WHERE t.TABLE_SCHEMA = 'shop' AND t.TABLE_NAME LIKE 'o%'"));
    // The view has no columns, so the LEFT JOIN keeps it with a null column name.
    assertEquals(List.of(row("cheap", null)),
        query("SELECT t.TABLE_NAME, c.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLES t "
            + "LEFT JOIN INFORMATION_SCHEMA.COLUMNS c ON c.TABLE_NAME = t.TABLE_NAME "
            + "WHERE t.TABLE_TYPE = 'VIEW'"));
    // The EXISTS subquery refers to c from the outer query, and the IN subquery keeps only schemas
    // starting with s, here shop.
    assertEquals(List.of(row("orders"), row("products")),
        query("SELECT DISTINCT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS c WHERE EXISTS "
            + "(SELECT 1 FROM INFORMATION_SCHEMA.TABLES t WHERE t.TABLE_NAME = c.TABLE_NAME "
            + "AND t.TABLE_TYPE = 'TABLE') AND TABLE_SCHEMA IN (SELECT SCHEMA_NAME FROM "
            + "INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME LIKE 's%') ORDER BY TABLE_NAME"));
    // ORDER BY may use the alias size. 'big' sorts before 'small', and products, with three
    // columns, is the only big table.
    assertEquals(List.of(row("products", "big")),
        query("SELECT TABLE_NAME, CASE WHEN COUNT(*) > 2 THEN 'big' ELSE 'small' END AS size "
            + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'shop' GROUP BY TABLE_NAME "
            + "ORDER BY size LIMIT 1 OFFSET 0"));
  }

  @Test
  void unknownTablesAndColumnsAreErrors() throws Exception {
    FunctionException table = assertThrows(FunctionException.class,
        () -> query("SELECT * FROM INFORMATION_SCHEMA.NOPE"));
    assertTrue(table.getMessage().contains("NOPE"), table.getMessage());
    FunctionException column = assertThrows(FunctionException.class,
        () -> query("SELECT NOPE FROM INFORMATION_SCHEMA.SCHEMATA"));
    assertTrue(column.getMessage().contains("Unknown column 'NOPE'"), column.getMessage());
    // Both tables have TABLE_NAME, so the unqualified column in the select list is ambiguous and
    // raises an error.
    assertThrows(FunctionException.class, () -> query(
        "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES t JOIN INFORMATION_SCHEMA.COLUMNS c "
            + "ON c.TABLE_NAME = t.TABLE_NAME"));
  }

  @Test
  void metadataComesThroughTheChain() throws Exception {
    // INFORMATION_SCHEMA holds three tables (SCHEMATA, TABLES and COLUMNS), and SCHEMATA has five
    // columns.
    assertEquals(3, handler.getTables(null, "INFORMATION_SCHEMA").length);
    assertEquals(5, handler.getColumns(null, null, "SCHEMATA").length);
  }
}
