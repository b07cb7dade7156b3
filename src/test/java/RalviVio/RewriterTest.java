/*
 * Tests the SQL rewriting pieces on statements parsed by SqlStatement: the rewriter that turns
 * COALESCE into CASE, the tree walk of FormulaRewriter, the simple table filter, and the type
 * mappers for aggregate functions. firstColumn parses a SELECT and hands back its first column
 * expression, the input most tests rewrite or type.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import org.junit.jupiter.api.Test;

class RewriterTest {

  private static ColumnExpr firstColumn(String sql) {
    return (ColumnExpr) SqlStatement.parse(sql).getStatement().getColumns().get(0);
  }

  @Test
  void coalesceBecomesCase() throws Exception {
    CoalesceRewriter rewriter = new CoalesceRewriter();
    ColumnExpr coalesce = firstColumn("SELECT coalesce(a, t.b, 'x') FROM t");
    assertTrue(rewriter.matches(coalesce));
    ColumnExpr rewritten = rewriter.rewrite(coalesce);
    // Each argument but the last becomes a WHEN ... IS NOT NULL branch, in order, and the last
    // becomes ELSE.
    assertEquals("CASE WHEN [a] IS NOT NULL THEN [a] WHEN [t].[b] IS NOT NULL THEN [t].[b]"
        + " ELSE 'x' END", rewritten.getText());

    // One argument does not match, nor does a plain column; rewriting a function that does not
    // match returns the same instance.
    assertFalse(rewriter.matches(firstColumn("SELECT COALESCE(a) FROM t")));
    assertFalse(rewriter.matches(firstColumn("SELECT a FROM t")));
    ColumnExpr other = firstColumn("SELECT UPPER(a, b) FROM t");
    assertSame(other, rewriter.rewrite(other));
  }

  /** Renames the columns it is told to, to show which nodes the rewriter rebuilds. */
  private static class Renamer extends FormulaRewriter {
    @Override
    protected ColumnExpr identityConstant(ColumnField input) {
      // Only columns named old become new, keeping their table; every other column comes back as
      // the same instance, so the test can see which nodes the walk keeps.
      return input.getName().equals("old") ? new ColumnField(input.getTable(), "new") : input;
    }

    boolean run(Expression e) throws Exception {
      return applyRewrite(e);
    }
  }

  @Test
  void formulaRewriterRebuildsOnlyChangedBranches() throws Exception {
    Criteria where = SqlStatement.parse("SELECT * FROM t WHERE old = 1 AND (keep = 2 OR NOT old > 3)")
        .getStatement().getWhere();
    Renamer renamer = new Renamer();
    // applyRewrite returns true when some node changed, and mode records whether a criteria tree
    // or a column expression was walked.
    assertTrue(renamer.run(where));
    assertEquals(FormulaRewriter.TraversalMode.CRITERIA, renamer.mode);
    CompoundCriteria result = (CompoundCriteria) renamer.getResult();
    assertEquals("([new] = 1 AND ([keep] = 2 OR NOT ([new] > 3)))", result.getText());
    // keep = 2 did not change, so the rebuilt tree holds that exact node.
    assertSame(((CompoundCriteria) ((CompoundCriteria) where).getRight()).getLeft(),
        ((CompoundCriteria) result.getRight()).getLeft());

    Criteria untouched = SqlStatement.parse("SELECT * FROM t WHERE a = 1").getStatement().getWhere();
    // With no column named old nothing changes and the result is false.
    assertFalse(new Renamer().run(untouched));

    Renamer inFunction = new Renamer();
    // Arguments of nested functions are rewritten as well, and the alias x survives the rebuild.
    assertTrue(inFunction.run(firstColumn("SELECT f(old, g(old)) AS x FROM t")));
    assertEquals("f([new], g([new]))", inFunction.getResult().getText());
    assertEquals("x", ((FunctionExpr) inFunction.getResult()).getAlias());
    assertEquals(FormulaRewriter.TraversalMode.COLUMNS, inFunction.mode);

    Renamer arithmetic = new Renamer();
    assertTrue(arithmetic.run(firstColumn("SELECT old * 2 FROM t")));
    assertEquals("([new] * 2)", arithmetic.getResult().getText());
  }

  @Test
  void simpleTableFilterPicksUserTablesAndNestedSources() {
    ExprFilter filter = new SimpleTableFilter();
    QualifiedName account = new QualifiedName("c", "s", "Account", "a");
    // The four parts are catalog, schema, table and alias; sys_tables is not taken as a user
    // table, and a nested query is not matched as a simple table.
    assertTrue(filter.matches(account, TableSourceType.SimpleTable));
    assertFalse(filter.matches(new QualifiedName("sys_tables"), TableSourceType.SimpleTable));
    assertFalse(filter.matches(account, TableSourceType.NestedQuery));
    // matchesAny accepts a nested source such as a nested join but not a simple table.
    assertTrue(filter.matchesAny(account, TableSourceType.NestedJoin));
    assertFalse(filter.matchesAny(account, TableSourceType.SimpleTable));
    // rewrite drops the alias, leaving c.s.Account.
    QualifiedName plain = filter.rewrite(account);
    assertFalse(plain.hasAlias());
    assertEquals("c.s.Account", plain.getFullName());
  }

  @Test
  void defaultTypeMapperKeepsDecimalAndWidensTheRest() {
    DefaultTypeMapper mapper = new DefaultTypeMapper();
    assertEquals(BaseTypeMapper.AUTOMATIC_TYPE_NAME, mapper.getName());
    FunctionExpr sumDecimal = (FunctionExpr) firstColumn("SELECT SUM(1.5) FROM t");
    // SUM over a decimal literal stays DECIMAL; COUNT widens to DOUBLE with the default mapper,
    // while the base mapper gives BIGINT.
    assertEquals(Types.DECIMAL, mapper.resolveType(sumDecimal, sumDecimal.getArguments().get(0)));
    FunctionExpr count = (FunctionExpr) firstColumn("SELECT COUNT(a) FROM t");
    assertEquals(Types.DOUBLE, mapper.resolveType(count, count.getArguments().get(0)));
    assertEquals(Types.BIGINT, new BaseTypeMapper("base").resolveType(count, null));
    // The base mapper looks through MAX to its ROUND argument and gives DECIMAL.
    FunctionExpr nested = (FunctionExpr) firstColumn("SELECT MAX(ROUND(2.25)) FROM t");
    assertEquals(Types.DECIMAL, new BaseTypeMapper("base").resolveType(nested,
        nested.getArguments().get(0)));
    // A string argument makes the default mapper widen SUM to DOUBLE.
    assertEquals(Types.DOUBLE, mapper.resolveType(sumDecimal, new BoundValue(DataType.STRING, "x")));
  }
}
