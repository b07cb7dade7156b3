/*
 * Tests SqlStatement's parser and StatementBuilder's writer. Most tests feed SQL text to
 * SqlStatement.parse or parseAll and check the ParsedStatement tree that comes back. The cases run
 * from SELECT with joins, grouping and limits, through data statements, DDL, procedure calls, SHOW
 * and session or transaction statements, to splitting scripts and reporting syntax errors. The
 * builder tests check that written text matches text that parses to the same tree. The last test
 * checks that QueryHints round-trips through encode and decode, and that fields left unset come
 * back as UNSET.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlStatementTest {

  /**
   * Returns the tree of a single statement; syntax errors come out as ParseException.
   */
  private static ParsedStatement parse(String sql) {
    return SqlStatement.parse(sql).getStatement();
  }

  @Test
  void selectWithJoinsCriteriaGroupingOrderAndLimit() {
    // Bracket and backtick quoting are both accepted, [dbo] becomes the schema, and the aggregate
    // in the select list makes the result an AggregateReport.
    SelectQuery q = (SelectQuery) parse("SELECT a.[Name], COUNT(DISTINCT c.Id) AS n, `x` y "
        + "FROM [dbo].Account a INNER JOIN Contact c ON a.Id = c.AccountId, Owner o "
        + "WHERE (a.Amount > 10 OR a.Name LIKE 'A%') AND NOT c.Email IS NULL "
        + "GROUP BY a.Name HAVING COUNT(c.Id) >= 2 ORDER BY a.Name DESC NULLS LAST, 2 LIMIT 5, 10");
    assertTrue(q instanceof AggregateReport);
    assertEquals("Account", q.getTableName());
    assertEquals("dbo", q.getTable().getSchema());
    assertEquals("a", q.getTable().getAlias());

    ColumnField name = (ColumnField) q.getColumns().get(0);
    assertEquals("Name", name.getName());
    assertSame(q.getTable(), name.getTable(), "a qualifier stands for the table it names");
    FunctionExpr count = (FunctionExpr) q.getColumns().get(1);
    assertEquals("n", count.getAlias());
    // DISTINCT inside COUNT is held as a function named DISTINCT that wraps the column, and the
    // alias c is resolved to its table, giving Contact.Id.
    FunctionExpr distinct = (FunctionExpr) count.getArguments().get(0);
    assertEquals("DISTINCT", distinct.getName());
    assertEquals("Contact.Id", ((ColumnExpr) distinct.getArguments().get(0)).getFullName());
    assertEquals("y", ((ColumnExpr) q.getColumns().get(2)).getAlias());

    // The comma-joined Owner counts as a second join that has no condition.
    assertEquals(2, q.getJoins().size());
    JoinClause join = q.getJoins().get(0);
    assertEquals(JoinType.INNER, join.getJoinType());
    assertEquals("Contact", join.getTableName());
    assertEquals(ComparisonOperator.EQUAL, ((ComparisonExpr) join.getCondition()).getOperator());
    assertNull(q.getJoins().get(1).getCondition());

    // The tree follows the parentheses: the top AND has the OR group on its left and the NOT on
    // its right.
    CompoundCriteria where = (CompoundCriteria) q.getWhere();
    assertEquals(LogicalOperator.And, where.getOperator());
    CompoundCriteria or = (CompoundCriteria) where.getLeft();
    assertEquals(LogicalOperator.Or, or.getOperator());
    ComparisonExpr like = (ComparisonExpr) or.getRight();
    assertEquals("LIKE", like.getOperatorText());
    assertEquals("A%", like.getRight().getValue().getValue());
    // NOT c.Email IS NULL parses as a NOT around the IS comparison.
    ComparisonExpr isNull = (ComparisonExpr) ((NotCriteria) where.getRight()).getOperand();
    assertEquals(ComparisonOperator.IS, isNull.getOperator());

    assertEquals("Name", q.getGroupBy().get(0).getName());
    assertEquals(ComparisonOperator.GREATER_EQUAL, ((ComparisonExpr) q.getHaving()).getOperator());
    SortOrderItem first = q.getOrderBy().get(0);
    assertEquals(SortOrder.Desc, first.getOrder());
    assertTrue(first.hasNullsOrder());
    assertFalse(first.isNullsFirst());
    assertEquals(SortOrder.Asc, q.getOrderBy().get(1).getOrder());
    // In the two-number form LIMIT 5, 10, the first number is the offset and the second the limit.
    assertEquals(10, q.getLimit());
    assertEquals(5, q.getOffset());
  }

  @Test
  void valuesOperatorsAndNestedQueries() {
    SelectQuery q = (SelectQuery) parse("select top 3 -price * 2 total, 'it''s', -1.5, NULL, "
        + "CASE WHEN x = 1 THEN 'a' ELSE 'b' END from t where id in (1, 2) and k not in "
        + "(select k from u where u.v = t.v) and d between 1 and 9 and name not like 'x\\_%' "
        + "escape '\\\\' and exists (select 1 from w) and a <> b offset 4");
    // TOP 3 sets the limit, and the trailing OFFSET 4 sets the offset.
    assertEquals(3, q.getLimit());
    assertEquals(4, q.getOffset());
    ComparisonOperand total = (ComparisonOperand) q.getColumns().get(0);
    assertEquals("*", total.getOperands().getOperator());
    // -price * 2 is a multiply whose left operand is the unary minus, held as an operand with no
    // left side.
    assertNull(((ComparisonOperand) total.getOperands().getLeft()).getOperands().getLeft());
    assertEquals("total", total.getAlias());
    assertEquals("it's", ((LiteralOperand) q.getColumns().get(1)).getValue().getValue());
    assertEquals(DataType.NUMBER, ((ColumnExpr) q.getColumns().get(2)).getValue().getType());
    // -1.5 stays a single number literal that includes its sign.
    assertEquals("-1.5", ((ColumnExpr) q.getColumns().get(2)).getValue().getValue());
    assertEquals(DataType.NULL, ((ColumnExpr) q.getColumns().get(3)).getValue().getType());
    FunctionExpr caseExpr = (FunctionExpr) q.getColumns().get(4);
    assertEquals(4, caseExpr.getArguments().size());
    // CASE becomes a four-argument function; the first argument is null for this CASE, which has
    // nothing between CASE and WHEN.
    assertNull(caseExpr.getArguments().get(0));

    String where = q.getWhere().getText();
    // getText writes names in brackets, wraps each AND in parentheses, expands BETWEEN into >= and
    // <=, writes NOT LIKE as NOT ( ... LIKE ... ), keeps NOT IN with its subquery, and writes <>
    // as !=.
    assertEquals("((((([id] IN (1, 2) AND [k] NOT IN (SELECT [k] FROM [u] WHERE [u].[v] = [t].[v]))"
        + " AND ([d] >= 1 AND [d] <= 9)) AND NOT ([name] LIKE 'x\\\\_%' ESCAPE '\\\\'))"
        + " AND EXISTS (SELECT 1 FROM [w])) AND [a] != [b])", where);
  }

  @Test
  void parametersAreCollectedInOrder() {
    ParsedStatement s = parse("SELECT * FROM t WHERE a = ? AND b = @name AND c = ?");
    assertEquals(3, s.getParameters().size());
    // Each ? is numbered among the ? markers from 1: the first is named 1 and the second has the
    // literal @2. A named @name marker keeps its own name.
    assertEquals("1", s.getParameters().get(0).getParameterName());
    assertEquals("name", s.getParameters().get(1).getParameterName());
    assertEquals("@2", s.getParameters().get(2).getLiteral());
    // * parses as AllColumns.
    assertTrue(s.getColumns().get(0) instanceof AllColumns);
  }

  @Test
  void dataStatements() {
    InsertStatement insert = (InsertStatement) parse("INSERT INTO [sync] (Query, Info) VALUES (@p0, 'x')");
    ColumnField query = (ColumnField) insert.getColumns().get(0);
    assertEquals("Query", query.getName());
    // Each insert column carries its value expression; @p0 becomes a bound parameter named p0 and
    // is the only parameter.
    assertEquals("p0", ((BoundValue) query.getValueExpression()).getParameterName());
    assertEquals(1, insert.getParameters().size());

    UpdateStatement update = (UpdateStatement) parse("UPDATE t SET t.a = a + 1, b = NULL WHERE id = 7");
    // The t. qualifier on a SET target is dropped from the column name.
    assertEquals("a", ((ColumnExpr) update.getColumns().get(0)).getName());
    assertEquals(DataType.NULL,
        ((ColumnExpr) update.getColumns().get(1)).getValueExpression().getValue().getType());
    assertNotNull(update.getWhere());

    DeleteStatement delete = (DeleteStatement) parse("DELETE FROM t WHERE 0=1");
    assertEquals("t", delete.getTableName());

    // A column list and a value list of different lengths are rejected.
    assertThrows(ParseException.class, () -> parse("INSERT INTO t (a, b) VALUES (1)"));
  }

  @Test
  void tableDefinitions() {
    CreateTableStatement create = (CreateTableStatement) parse("CREATE TABLE s.t (id INT NOT NULL, "
        + "name VARCHAR(40) DEFAULT 'n', amount DECIMAL(10, 2), KEY k (name), PRIMARY KEY (id)) "
        + "ENGINE=InnoDB");
    // The PRIMARY KEY clause marks id as a key, and neither key clause adds a column, so only
    // three columns appear.
    assertEquals(3, create.getColumns().size());
    ColumnItem id = (ColumnItem) create.getColumns().get(0);
    assertTrue(id.isKey);
    assertFalse(id.nullable);
    ColumnItem name = (ColumnItem) create.getColumns().get(1);
    assertEquals("VARCHAR", name.dataType);
    assertEquals("40", name.size);
    assertEquals("n", name.defaultValue);
    assertEquals("2", ((ColumnItem) create.getColumns().get(2)).scale);

    AlterTableStatement alter = (AlterTableStatement) parse("ALTER TABLE t ADD COLUMN c DATE");
    assertEquals("c", ((ColumnItem) alter.getColumns().get(0)).name);

    DropTableStatement drop = (DropTableStatement) parse("DROP TABLE IF EXISTS [t]");
    assertTrue(drop.isIfExists());

    // GETDELETED and REPLICATE parse as table commands; GETDELETED keeps its WHERE, and
    // REPLICATE's brackets are stripped from the name.
    TableQuery deleted = (TableQuery) parse("GETDELETED FROM Account WHERE m > '2020-01-01' AND m < '2021-01-01'");
    assertEquals("GETDELETED", deleted.getCommand());
    assertNotNull(deleted.getWhere());
    assertEquals("Account", parse("REPLICATE [Account]").getTableName());
  }

  @Test
  void procedureCalls() {
    ParsedStatement call = parse("CALL shop.p(1, 'x', ?)");
    // CALL parses as ShowDatabasesStatement. The qualifier shop is left out of the name, and the
    // arguments become parameters, including literals.
    assertTrue(call instanceof ShowDatabasesStatement);
    assertEquals("p", call.getName());
    assertEquals(3, call.getParameters().size());
    assertEquals("x", call.getParameters().get(1).getValue().getValue());

    // With EXEC, the named argument @a = 5 still holds 5 as its value, alongside the positional
    // 'y'.
    ParsedStatement exec = parse("EXEC [proc] @a = 5, 'y'");
    assertEquals("proc", exec.getName());
    assertEquals(2, exec.getParameters().size());
    assertEquals("5", exec.getParameters().get(0).getValue().getValue());

    ParsedStatement bare = parse("myproc");
    // A bare name parses the same way as CALL, with no parameters.
    assertTrue(bare instanceof ShowDatabasesStatement);
    assertEquals(0, bare.getParameters().size());
  }

  @Test
  void showStatements() {
    ShowStatement columns = (ShowStatement) parse("SHOW FULL COLUMNS FROM t FROM shop LIKE 'a%'");
    assertEquals(ShowStatement.COLUMNS, columns.getShowType());
    assertEquals("FULL", columns.getModifier());
    assertEquals("t", columns.getName());
    assertEquals("shop", columns.getDatabaseName());
    ComparisonExpr like = (ComparisonExpr) columns.getCriteria();
    // The SHOW pattern is held as a comparison with no left side.
    assertNull(like.getLeft());
    assertEquals("a%", like.getRight().getValue().getValue());

    // Each SHOW form is checked against the show-type number the parser assigns to it; the
    // statement text is the assertion message.
    String[][] kinds = { { "SHOW CHARACTER SET", "2" }, { "SHOW COLLATION", "3" },
        { "SHOW CREATE TABLE shop.t", "8" }, { "SHOW DATABASES", "10" },
        { "SHOW MASTER STATUS", "15" }, { "SHOW KEYS IN t", "17" }, { "SHOW STATUS", "25" },
        { "SHOW FUNCTION STATUS", "31" }, { "SHOW TABLE STATUS FROM shop", "32" },
        { "SHOW FULL TABLES IN shop WHERE Tables_in_shop = 'a'", "33" },
        { "SHOW WARNINGS LIMIT 5", "34" }, { "SHOW SESSION VARIABLES LIKE 'char%'", "35" },
        { "SHOW ENGINES", "36" }, { "SHOW PROCEDURE STATUS", "38" } };
    for (String[] kind : kinds) {
      assertEquals(Integer.parseInt(kind[1]), ((ShowStatement) parse(kind[0])).getShowType(), kind[0]);
    }
    assertEquals("shop", ((ShowStatement) parse("SHOW TABLES FROM shop")).getDatabaseName());
    // LOCAL is read as SESSION.
    assertEquals("SESSION", ((ShowStatement) parse("SHOW LOCAL VARIABLES")).getModifier());
    assertEquals("t", parse("DESCRIBE t").getName());
    // DESC t parses as ShowProcessListStatement, while DESCRIBE t gives a statement named t.
    assertTrue(parse("DESC t") instanceof ShowProcessListStatement);
  }

  @Test
  void sessionStatements() {
    // USE parses as PrepareStatement, with the backquotes stripped from the database name.
    assertEquals("shop", ((PrepareStatement) parse("USE `shop`")).getDatabaseName());

    // A SELECT of a single system variable parses as UseStatement rather than a SelectQuery.
    // Without a scope prefix the scope is null, and @@global. gives GLOBAL.
    UseStatement comment = (UseStatement) parse("select @@version_comment limit 1");
    assertNull(comment.getScope());
    assertEquals("version_comment", comment.getVariableName());
    assertEquals("GLOBAL", ((UseStatement) parse("SELECT @@global.max_allowed_packet")).getScope());
    UseStatement user = (UseStatement) parse("SELECT @x");
    // assertSame shows that a user variable's scope is the very "@" string constant, and @x is not
    // counted as a parameter.
    assertSame("@", user.getScope());
    assertEquals(0, user.getParameters().size());
    // A lone ? still gives a SelectQuery.
    assertTrue(parse("SELECT ?") instanceof SelectQuery);

    SetVariablesStatement set = (SetVariablesStatement) parse(
        "SET NAMES utf8mb4 COLLATE utf8mb4_bin, @a = 'v', GLOBAL wait_timeout = 60, "
        + "@@session.sql_mode = NULL, autocommit = ON, CHARACTER SET latin1");
    // There are six assignments. NAMES joins the charset and collation with a dot, @a has user
    // scope, GLOBAL is kept, @@session. gives SESSION, NULL reads as a null value, ON stays text,
    // and CHARACTER SET is one name.
    assertEquals(6, set.getCount());
    assertEquals("NAMES", set.getName(0));
    assertEquals("utf8mb4.utf8mb4_bin", set.getValue(0));
    assertSame("@", set.getScope(1));
    assertEquals("a", set.getName(1));
    assertEquals("v", set.getValue(1));
    assertEquals("GLOBAL", set.getScope(2));
    assertEquals("60", set.getValue(2));
    assertEquals("SESSION", set.getScope(3));
    assertEquals("sql_mode", set.getName(3));
    assertNull(set.getValue(3));
    assertEquals("ON", set.getValue(4));
    assertEquals("CHARACTER SET", set.getName(5));
    SetVariablesStatement tx = (SetVariablesStatement) parse(
        "SET SESSION TRANSACTION ISOLATION LEVEL READ COMMITTED, READ ONLY");
    // The whole list of transaction characteristics is one TRANSACTION assignment in SESSION
    // scope.
    assertEquals("TRANSACTION", tx.getName(0));
    assertEquals("SESSION", tx.getScope(0));

    // A single option word followed by a value parses as SetStatement, not SetVariablesStatement.
    SetStatement option = (SetStatement) parse("SET NOCOUNT ON");
    assertEquals("ON", option.getValue());

    assertTrue(parse("START TRANSACTION READ ONLY") instanceof StartTransactionStatement);
    assertTrue(parse("begin work") instanceof StartTransactionStatement);
    assertTrue(parse("COMMIT") instanceof CommitStatement);
    assertTrue(parse("ROLLBACK") instanceof TransactionStatement);
    // ROLLBACK TO SAVEPOINT and RELEASE SAVEPOINT share one type, unlike a plain ROLLBACK.
    assertTrue(parse("ROLLBACK TO SAVEPOINT s1") instanceof TransactionControlStatement);
    assertTrue(parse("RELEASE SAVEPOINT s1") instanceof TransactionControlStatement);
    // Text holding only a comment parses as EmptyStatement.
    assertTrue(parse("  /* only a comment */ ") instanceof EmptyStatement);
  }

  @Test
  void parseAllSplitsStatementsAndWarnsOfIgnoredParts() {
    SqlStatement[] all = SqlStatement.parseAll(
        "select ';' from t; -- trailing comment\n commit; CREATE TABLE t (a INT) ENGINE=InnoDB;");
    // The ; inside the quoted string does not split, the -- comment is dropped, and nothing after
    // the last ; adds a statement, which leaves three.
    assertEquals(3, all.length);
    assertEquals("select ';' from t", all[0].getText());
    assertNotNull(all[0].getQuery());
    assertNull(all[0].getError());
    assertTrue(all[1].getStatement() instanceof CommitStatement);
    // Only the SELECT carries a query; the COMMIT's query is null.
    assertNull(all[1].getQuery());
    // An ignored trailing part is reported as an error object on that statement rather than
    // thrown.
    assertEquals("The part 'ENGINE = InnoDB' of the statement was ignored.", all[2].getError().getMessage());
    // A bad statement anywhere in the script, or a quote left open across a ;, makes the whole
    // call throw.
    assertThrows(ParseException.class, () -> SqlStatement.parseAll("select 1; select * from ;"));
    assertThrows(ParseException.class, () -> SqlStatement.parseAll("select 'open; select 2"));

    // Blank input still gives one statement, an EmptyStatement.
    SqlStatement[] none = SqlStatement.parseAll("  ");
    assertEquals(1, none.length);
    assertTrue(none[0].getStatement() instanceof EmptyStatement);
  }

  @Test
  void syntaxErrorsNameThePlace() {
    ParseException e = assertThrows(ParseException.class, () -> parse("SELECT a FROM t WHERE"));
    // When the input ends too early, the message names the end; the message is repeated as the
    // assertion message.
    assertTrue(e.getMessage().contains("the end"), e.getMessage());
    // A WHERE with no comparison, an unclosed string, UNION, and SHOW COLUMNS without FROM or IN
    // are each rejected.
    assertThrows(ParseException.class, () -> parse("SELECT a FROM t WHERE a + 1"));
    assertThrows(ParseException.class, () -> parse("SELECT 'open"));
    assertThrows(ParseException.class, () -> parse("SELECT 1 UNION SELECT 2"));
    assertThrows(ParseException.class, () -> parse("SHOW COLUMNS t"));
  }

  @Test
  void builderWritesTextThatReadsBack() {
    // Each string is already in the builder's own form, with bracketed names, spaced operators and
    // parenthesised OR groups, so writing the parsed tree must give it back character for
    // character.
    String[] statements = {
        "SELECT DISTINCT [a].[x] AS [y], COUNT(*) FROM [s].[t] [a] LEFT JOIN [u] ON [a].[k] = [u].[k]"
            + " WHERE ([x] > 1 OR [y] IS NOT NULL) GROUP BY [a].[x] HAVING COUNT(*) > 2"
            + " ORDER BY [y] DESC NULLS FIRST LIMIT 3 OFFSET 1",
        "INSERT INTO [t] ([a], [b]) VALUES (@p_0, 'x''y')",
        "UPDATE [t] SET [a] = ([a] + 1) WHERE [b] = @cp_1",
        "DELETE FROM [t] WHERE NOT ([a] IN ('1', 2))",
        "CREATE TABLE [t] ([id] INT NOT NULL, [n] VARCHAR(20), PRIMARY KEY ([id]))",
        "SELECT LEFT([n], 2), [dbo].f(-[x]) FROM [t]", "DROP TABLE IF EXISTS [t]",
        "START TRANSACTION", "COMMIT", "ROLLBACK" };
    for (String sql : statements) {
      String written = StatementBuilder.create().append(parse(sql)).toSql();
      assertEquals(sql, written);
    }
  }

  @Test
  void builderBuildsStatementsFromTrees() {
    // A tree built by hand, with a null constructor argument, is written the same way as a parsed
    // one.
    SelectQuery select = new SelectQuery(null);
    select.setTable(new QualifiedName("SYNC_STATUS"));
    ExpressionList columns = new ExpressionList();
    columns.add(new AllColumns());
    select.setColumns(columns);
    select.setWhere(new CompoundCriteria(
        new ComparisonExpr(new ColumnField("Query"), ComparisonOperator.EQUAL, new BoundValue("@cp_0")),
        LogicalOperator.And,
        new ComparisonExpr(new ColumnField("Source"), ComparisonOperator.EQUAL, new BoundValue("@cp_1"))));
    String sql = StatementBuilder.create().append(select).toSql();
    assertEquals("SELECT * FROM [SYNC_STATUS] WHERE ([Query] = @cp_0 AND [Source] = @cp_1)", sql);
    // The written text parses back with both @cp_ markers counted as parameters.
    assertEquals(2, parse(sql).getParameters().size());
    // Each part of a three-part name is bracketed separately.
    assertEquals("[c].[s].[t]", StatementBuilder.create().quoteTableName(new QualifiedName("c", "s", "t")));
  }

  @Test
  void queryHintsRoundTripAndKeepAbsentFieldsAbsent() {
    // All six fields plus the present flag are set, so every field should survive encode and
    // decode.
    QueryHints all = new QueryHints();
    all.setMinValue(0);
    all.setMaxValue(100);
    all.setCountValue(7);
    all.setOffsetValue(20);
    all.setLengthValue(5);
    all.setFlagsValue(6);
    all.setPresent();
    QueryHints read = new QueryHints();
    // A new object reads as not present until it decodes one that was.
    assertFalse(read.isPresent());
    read.decode(all.encode());
    assertTrue(read.isPresent());
    assertArrayEquals(new int[] { 0, 100, 7, 20, 5, 6 }, new int[] { read.getMinValue(), read.getMaxValue(),
        read.getCountValue(), read.getOffsetValue(), read.getLengthValue(), read.getFlagsValue() });

    QueryHints some = new QueryHints();
    some.setMaxValue(9);
    some.setLengthValue(3);
    QueryHints back = new QueryHints();
    back.decode(some.encode());
    // present stays false because setPresent was never called, and every field not set comes back
    // as QueryHints.UNSET.
    assertFalse(back.isPresent());
    assertArrayEquals(new int[] { QueryHints.UNSET, 9, QueryHints.UNSET, QueryHints.UNSET, 3, QueryHints.UNSET },
        new int[] { back.getMinValue(), back.getMaxValue(), back.getCountValue(), back.getOffsetValue(),
            back.getLengthValue(), back.getFlagsValue() });
    // Leaving fields unset makes the encoding shorter.
    assertTrue(some.encode().length < all.encode().length);
  }
}
