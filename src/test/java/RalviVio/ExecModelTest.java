/*
 * Tests how ExecModel sends queries to a data source. A recording source marks COALESCE queries as
 * only partly supported, and the tests read back the exact SQL it received with and without the
 * COALESCE rewrite or pass-through. One test runs a keyed update against a SQLite file through the
 * connector engine and checks the rows directly. The last test checks statement normalization on
 * its own.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecModelTest {
  /**
   * A data source that runs only queries without COALESCE itself, and answers them with one row
   * holding their text.
   */
  static class PickySource implements Connection, QueryEvaluator {
    /**
     * Text of each query that reaches executeQuery, in call order; tests index it to see what the
     * model sent.
     */
    final List<String> ran = new ArrayList<String>();

    @Override
    public Evaluation evaluate(ResultNode query) {
      boolean coalesce = query.getSql().getText().toUpperCase().contains("COALESCE");
      return new Evaluation(coalesce ? Status.Partial : Status.Complete, new ArrayList<Object>(), null);
    }

    @Override
    public ResultRows executeQuery(ResultNode query, ParameterList parameters, int mode) {
      ran.add(query.getSql().getText());
      return new AffectedRowsResult(0);
    }
  }

  private static ResultNode node(String sql) {
    return new ResultNode(SqlStatement.parse(sql), 1);
  }

  @Test
  void anEvaluatorRunsWhatItCanAndTheRewriteGivesItASecondChance() throws Exception {
    PickySource source = new PickySource();
    ExecModel model = new ExecModel(source);
    ConnectionConfig config = new ConnectionConfig();
    model.setFunctions(config);

    // A fully supported query is sent unchanged.
    model.executeQuery(node("SELECT a FROM t"), new ParameterList(), 0);
    assertEquals(List.of("SELECT a FROM t"), source.ran);

    // Without the rewrite configured, COALESCE is evaluated locally over SELECT * FROM t.
    model.executeQuery(node("SELECT COALESCE(a, b) AS c FROM t"), new ParameterList(), 0);
    assertEquals("SELECT * FROM [t]", source.ran.get(1));

    // Setting the rewrite on the shared config turns COALESCE into CASE, which the source accepts,
    // so the whole query is sent with bracket-quoted names.
    config.setProperty("NormalizationOptions", NormalizationSettings.COALESCE_TO_CASE);
    model.executeQuery(node("SELECT COALESCE(a, b) AS c FROM t"), new ParameterList(), 0);
    assertEquals("SELECT CASE WHEN [a] IS NOT NULL THEN [a] ELSE [b] END AS [c] FROM [t]",
        source.ran.get(2));

    // Once the model is open, registering more functions on its config is refused.
    model.open();
    assertThrows(ApiException.class, () -> config.register(new MathFunctions()));
  }

  @Test
  void aKeyedUpdateIsMadeRowByRow(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("shop.db");
    try (java.sql.Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
        Statement s = db.createStatement()) {
      // Rows 1 and 2 have kind x, so the update must touch exactly those two and leave row 3.
      s.execute("CREATE TABLE items (id INTEGER PRIMARY KEY, name TEXT, kind TEXT)");
      s.execute("INSERT INTO items VALUES (1, 'a', 'x'), (2, 'b', 'x'), (3, 'c', 'y')");
    }
    BackendConnection shop = new ConnectorEngine().connect(
        "ProviderName=sun.jdbc.odbc.JdbcOdbcDriver;Driver=SQLite3;DBQ='" + file + "'", null);
    shop.open();
    // USE INDEX (id) makes the update go row by row by key; the count of 2 and the names z,z,c
    // read back show that only matching rows changed.
    assertEquals(2, shop.executeUpdate(SqlStatement.parse("UPDATE items USE INDEX (id) SET name = 'z' WHERE kind = 'x'"),
        new ParameterList()));
    shop.close();
    try (java.sql.Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
        java.sql.ResultSet r = db.createStatement().executeQuery("SELECT group_concat(name) FROM items ORDER BY id")) {
      assertEquals("z,z,c", r.getString(1));
    }
  }

  @Test
  void passThroughSendsQueriesAsTheyAre() throws Exception {
    PickySource source = new PickySource();
    ExecModel model = new ExecModel(source);
    ResolveContext context = new ResolveContext();
    // With pass-through on, even a query the source reports as Partial is sent verbatim, without
    // name quoting.
    context.setProperty(OptionKeys.queryPassthrough, "true");
    model.setFunctions(context);
    model.executeQuery(node("SELECT COALESCE(a, b) FROM t"), new ParameterList(), 0);
    assertEquals(List.of("SELECT COALESCE(a, b) FROM t"), source.ran);
  }

  @Test
  void normalizationRewritesTheStatement() throws Exception {
    SqlStatement s = SqlStatement.parse("SELECT x FROM t WHERE COALESCE(a, 1) > 0");
    NormalizationContext context = new NormalizationContext();
    // Only the WHERE text is checked: COALESCE(a, 1) becomes a CASE with the literal as its else
    // branch, and the context records the change. An empty option string parses to null, and an
    // unknown option name throws.
    s.normalize(NormalizationSettings.parse("CoalesceToCase"), context);
    assertTrue(context.isChanged());
    assertEquals("CASE WHEN [a] IS NOT NULL THEN [a] ELSE 1 END > 0", s.getStatement().getWhere().getText());
    assertNull(NormalizationSettings.parse(""));
    assertThrows(ParseException.class, () -> NormalizationSettings.parse("Nope"));
  }
}
