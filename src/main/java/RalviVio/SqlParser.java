/*
 * Turns the text of one SQL statement into a tree of statement and expression objects by recursive
 * descent over the tokens of a SqlEscaper. statement() reads one statement by dispatching on its
 * first word, then requires the end of the text after an optional ';' and attaches the parameters
 * collected while reading. Expressions are read through a chain of methods from or() down to
 * primary(), one per precedence level, and each '?' marker or named parameter met on the way is
 * appended to a shared list, with markers numbered in the order they are read. A stack of
 * qualified-column lists, one per SELECT being read, lets each SELECT point its qualified columns
 * at its FROM and JOIN tables and pass the rest outward. Trailing clauses that are not kept are
 * gathered into the ignored text, which ignored() returns after parsing.
 */
package RalviVio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads one SQL statement into its tree. SqlStatement.parse and parseAll are its entry points.
 */
final class SqlParser {
  /**
   * Words that never become an alias after a table or select item, and that primary() rejects as a
   * value unless a '(' follows, so LEFT(a, 2) still reads as a function call.
   */
  private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("SELECT", "FROM",
      "WHERE", "GROUP", "ORDER", "HAVING", "LIMIT", "OFFSET", "JOIN", "INNER", "LEFT", "RIGHT",
      "FULL", "CROSS", "OUTER", "ON", "UNION", "SET", "VALUES", "AND", "OR", "NOT", "AS", "INTO",
      "FOR", "LOCK", "BY", "USING", "ASC", "DESC", "IS", "NULL", "LIKE", "IN", "BETWEEN",
      "EXISTS", "CASE", "WHEN", "THEN", "ELSE", "END", "ESCAPE", "DISTINCT", "ALL", "NULLS"));

  /**
   * The single token stream shared by every method; each method consumes exactly the tokens of its
   * own construct, so the order of calls decides the grammar.
   */
  private final SqlEscaper in;
  /**
   * Skipped tokens, joined by single spaces across every skipRest() call of the statement.
   */
  private final StringBuilder ignored = new StringBuilder();
  private int markers;
  /**
   * Every parameter read by primary(), in reading order; select() and exec() take back the ones
   * that turn out to name something instead of binding a value.
   */
  private final ExpressionList<BoundValue> parameters = new ExpressionList<BoundValue>();
  /** The qualified columns of each SELECT being read, whose qualifiers name its tables. */
  private final ArrayDeque<List<ColumnField>> qualifiedColumns = new ArrayDeque<List<ColumnField>>();

  SqlParser(String text) {
    in = new SqlEscaper(text);
  }

  /**
   * The statement of the text, which may end with one ';'.
   */
  ParsedStatement statement() {
    // The whole statement is read first so that the ';' and end checks apply to whatever tokens it
    // left behind.
    ParsedStatement s = parseStatement();
    in.accept(";");
    if (in.peek().kind != Token.Kind.END) {
      throw in.error("The statement should end", in.peek());
    }
    // The procedure call form returned by exec() keeps its own argument list, so the shared list
    // is not attached to it.
    if (!(s instanceof ShowDatabasesStatement)) {
      s.parameters = parameters;
    }
    return s;
  }

  /**
   * True at the end of the text or at a ';', which every skip loop treats as the end of the
   * statement.
   */
  private boolean atEnd() {
    return in.peek().kind == Token.Kind.END || in.peek().equals(";");
  }

  /**
   * Skips the rest of a statement whose remaining clauses the server does not keep.
   */
  private void skipRest() {
    // Keeps consuming until atEnd(), so after this call statement() finds no leftover tokens and
    // only the optional ';' can remain.
    while (!atEnd()) {
      ignored.append(ignored.length() > 0 ? " " : "").append(in.next().text);
    }
  }

  /**
   * The text skipped at the end of the statement, or null.
   */
  String ignored() {
    // Null instead of an empty string tells callers that nothing was skipped.
    return ignored.length() == 0 ? null : ignored.toString();
  }

  /**
   * Tries the words in the given order and consumes at most one token; false leaves the stream
   * untouched.
   */
  private boolean acceptAny(String... words) {
    for (String w : words) {
      if (in.accept(w)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Empty text or a lone ';' gives an EmptyStatement without consuming anything.
   */
  private ParsedStatement parseStatement() {
    Token t = in.peek();
    if (atEnd()) {
      return new EmptyStatement();
    }
    if (t.kind == Token.Kind.WORD) {
      // Keywords are matched case-insensitively; a branch either calls in.next() itself to drop
      // the keyword or leaves it for the helper, such as select() or insert(), that consumes it.
      switch (t.text.toUpperCase()) {
        case "SELECT":
          return select(false);
        case "INSERT":
          return insert();
        case "UPDATE":
          return update();
        case "DELETE":
          in.next();
          // FROM is optional, so both DELETE FROM t and DELETE t are read, and the table may carry
          // an alias.
          in.accept("FROM");
          DeleteStatement d = new DeleteStatement(tableName(true));
          d.where = where();
          return d;
        case "CREATE":
          return create();
        case "ALTER":
          return alter();
        case "DROP":
          in.next();
          in.consume("TABLE");
          // IF must be followed by EXISTS; the flag is passed to the DropTableStatement.
          boolean ifExists = in.accept("IF");
          if (ifExists) {
            in.consume("EXISTS");
          }
          return new DropTableStatement(tableName(false), ifExists);
        case "EXEC":
        case "EXECUTE":
        case "CALL":
          in.next();
          return exec();
        case "SHOW":
          return show();
        case "DESC":
        case "DESCRIBE":
        case "EXPLAIN":
          in.next();
          ShowProcessListStatement describe = new ShowProcessListStatement(tableName(false));
          skipRest();
          return describe;
        case "USE":
          in.next();
          return new PrepareStatement(name());
        case "SET":
          return set();
        case "START":
          in.next();
          in.consume("TRANSACTION");
          skipRest();
          return new StartTransactionStatement();
        case "BEGIN":
          in.next();
          // The optional WORK, TRAN or TRANSACTION word is consumed and dropped.
          acceptAny("WORK", "TRAN", "TRANSACTION");
          return new StartTransactionStatement();
        case "COMMIT":
          in.next();
          acceptAny("WORK", "TRAN", "TRANSACTION");
          return new CommitStatement();
        case "ROLLBACK":
          in.next();
          acceptAny("WORK", "TRAN", "TRANSACTION");
          // ROLLBACK TO [SAVEPOINT] name reads and drops the savepoint name and gives a different
          // statement type from a plain ROLLBACK.
          if (in.accept("TO")) {
            in.accept("SAVEPOINT");
            name();
            return new TransactionControlStatement();
          }
          return new TransactionStatement();
        case "SAVEPOINT":
        case "RELEASE":
          in.next();
          in.accept("SAVEPOINT");
          name();
          return new TransactionControlStatement();
        case "GRANT":
          return grant();
        case "GETDELETED":
          in.next();
          in.consume("FROM");
          TableQuery deleted = new TableQuery("GETDELETED", tableName(false));
          deleted.where = where();
          return deleted;
        case "REPLICATE":
          in.next();
          return new TableQuery("REPLICATE", tableName(false));
        default:
      }
    }
    // Any other name that opens the text is read as a procedure call without EXEC, such as myproc
    // 1, 2.
    if (t.isName()) {
      return exec();
    }
    throw in.error("A statement was expected", t);
  }

  private GrantStatement grant() {
    in.next();
    GrantStatement g;
    // GrantStatement reads its own tokens from the stream; a ParseException passes through as it
    // is, and any other exception becomes one with the same message.
    try {
      g = new GrantStatement(in);
    } catch (ParseException e) {
      throw e;
    } catch (Exception e) {
      throw new ParseException(ExceptionUtils.getMessage(e));
    }
    // 'user'@'host', IDENTIFIED BY and WITH GRANT OPTION are not kept.
    skipRest();
    return g;
  }

  /**
   * A name: a word, a quoted name or a string.
   */
  private String name() {
    Token t = in.next();
    // Words, quoted names and strings are all accepted, so USE 'db' and USE db give the same name;
    // the token text is returned as the stream gave it.
    if (!t.isName() && t.kind != Token.Kind.STRING) {
      throw in.error("A name was expected", t);
    }
    return t.text;
  }

  /**
   * NameParser.parseName yields the catalog, schema and table parts in that order; the alias is
   * read only when withAlias is set.
   */
  private QualifiedName tableName(boolean withAlias) {
    String[] n = NameParser.parseName(in);
    String alias = null;
    if (withAlias) {
      // Without AS, a quoted name or a non-reserved word right after the table is taken as the
      // alias.
      if (in.accept("AS")) {
        alias = name();
      } else if (in.peek().kind == Token.Kind.QUOTED || (in.peek().kind == Token.Kind.WORD
          && !RESERVED.contains(in.peek().text.toUpperCase()) && !in.peek().equals("USE")
          && !in.peek().equals("FORCE"))) {
        // USE and FORCE begin an index hint, as in MySQL, so they name no alias
        alias = in.next().text;
      }
    }
    return new QualifiedName(n[0], n[1], n[2], alias);
  }

  private Criteria where() {
    return in.accept("WHERE") ? criteria() : null;
  }

  /**
   * A SELECT; at the top level, one @@variable or @variable alone is a UseStatement.
   */
  private ParsedStatement select(boolean nested) {
    // Each SELECT, nested ones included, pushes its own list so qualified columns met inside it
    // are collected apart from those of an enclosing SELECT.
    in.consume("SELECT");
    qualifiedColumns.push(new ArrayList<ColumnField>());
    boolean distinct = in.accept("DISTINCT");
    if (!distinct) {
      in.accept("ALL");
    }
    int limit = -1;
    int offset = -1;
    // TOP n fills the limit; a later LIMIT clause replaces it.
    if (in.accept("TOP")) {
      limit = integer();
    }
    ExpressionList<ColumnExpr> columns = new ExpressionList<ColumnExpr>();
    do {
      columns.add(selectItem());
    } while (in.accept(","));
    QualifiedName table = null;
    ExpressionList<JoinClause> joins = new ExpressionList<JoinClause>();
    // A comma-separated table reads as an INNER join with no condition; the loop ends at the first
    // token that starts neither a comma nor a join.
    if (in.accept("FROM")) {
      table = tableName(true);
      while (true) {
        if (in.accept(",")) {
          joins.add(new JoinClause(tableName(true), JoinType.INNER, null));
          continue;
        }
        JoinType type = joinType();
        if (type == null) {
          break;
        }
        QualifiedName joined = tableName(true);
        Criteria on = null;
        // CROSS JOIN takes no ON clause, while every other join type must have one.
        if (type != JoinType.CROSS) {
          in.consume("ON");
          on = criteria();
        }
        joins.add(new JoinClause(joined, type, on));
      }
    }
    Criteria where = where();
    ExpressionList<ColumnExpr> groupBy = new ExpressionList<ColumnExpr>();
    if (in.accept("GROUP")) {
      in.consume("BY");
      do {
        groupBy.add(column(additive()));
      } while (in.accept(","));
    }
    Criteria having = in.accept("HAVING") ? criteria() : null;
    ExpressionList<SortOrderItem> orderBy = new ExpressionList<SortOrderItem>();
    if (in.accept("ORDER")) {
      in.consume("BY");
      do {
        Expression e = additive();
        // ASC is accepted only when DESC was not, so ORDER BY a DESC ASC stops after DESC.
        SortOrder order = in.accept("DESC") ? SortOrder.Desc : SortOrder.Asc;
        if (order == SortOrder.Asc) {
          in.accept("ASC");
        }
        // Null means no NULLS clause was written; true for NULLS FIRST and false for NULLS LAST,
        // which must follow when FIRST does not.
        Boolean nullsFirst = null;
        if (in.accept("NULLS")) {
          nullsFirst = in.accept("FIRST");
          if (!nullsFirst) {
            in.consume("LAST");
          }
        }
        orderBy.add(new SortOrderItem(e, order, nullsFirst));
      } while (in.accept(","));
    }
    // In the MySQL form LIMIT a, b the first number is the offset: LIMIT 10, 20 gives offset 10
    // and limit 20.
    if (in.accept("LIMIT")) {
      limit = integer();
      if (in.accept(",")) {
        offset = limit;
        limit = integer();
      }
    }
    // An OFFSET clause replaces any offset given by LIMIT a, b; a trailing ROW or ROWS word is
    // dropped.
    if (in.accept("OFFSET")) {
      offset = integer();
      acceptAny("ROWS", "ROW");
    }
    // FOR UPDATE and LOCK IN SHARE MODE are read and dropped; they leave no trace in the query.
    if (in.accept("FOR")) {
      in.consume("UPDATE");
    } else if (in.accept("LOCK")) {
      in.consume("IN");
      in.consume("SHARE");
      in.consume("MODE");
    }

    // This pops the list pushed at the start of select(), so it runs before either return below to
    // keep the stack balanced.
    resolveQualifiers(table, joins);
    // Only an outermost SELECT with no FROM and exactly one unaliased item that is a wrapped
    // parameter qualifies; FieldRef wraps parameters in column().
    if (!nested && table == null && columns.size() == 1 && columns.get(0) instanceof FieldRef
        && columns.get(0).getAlias() == null) {
      BoundValue v = (BoundValue) columns.get(0).getValueExpression();
      String reference = v.getParameterName();
      // A name beginning with "@" is split by variableName(), unless "@" plus the name equals
      // SystemVariableNames.IDENTITY case-insensitively, in which case it stays a SELECT.
      if (reference.startsWith("@") && !("@" + reference).equalsIgnoreCase(SystemVariableNames.IDENTITY)) {
        String[] n = variableName(reference);
        return new UseStatement(n[0], n[1]);
      }
      // A name made only of digits stays a SELECT; any other is removed from the collected
      // parameters, since it names a variable instead of binding a value.
      if (!reference.matches("[0-9]+")) {
        parameters.remove(v);
        return new UseStatement("@", reference);
      }
    }
    // A GROUP BY clause with at least one item makes the query an AggregateReport; otherwise a
    // plain SelectQuery.
    SelectQuery q = groupBy.isEmpty() ? new SelectQuery(table) : new AggregateReport(table);
    q.columns = columns;
    q.joins = joins;
    q.where = where;
    q.groupBy = groupBy;
    q.having = having;
    q.orderBy = orderBy;
    q.limit = limit;
    q.offset = offset;
    q.distinct = distinct;
    q.nested = nested;
    return q;
  }

  /**
   * Points each qualified column of the SELECT read at the table its qualifier (an alias or a
   * name) stands for; a qualifier of none of them is left to the enclosing SELECT.
   */
  private void resolveQualifiers(QualifiedName table, ExpressionList<JoinClause> joins) {
    // The FROM table comes first, then the joined tables in the order they were read.
    List<QualifiedName> tables = new ArrayList<QualifiedName>();
    if (table != null) {
      tables.add(table);
    }
    for (JoinClause join : joins) {
      tables.add(join.getTable());
    }
    List<ColumnField> unresolved = new ArrayList<ColumnField>();
    for (ColumnField column : qualifiedColumns.pop()) {
      QualifiedName found = null;
      // The first table whose alias matches wins, compared case-insensitively; a column whose
      // qualifier has a catalog or schema part never matches here.
      for (QualifiedName t : tables) {
        found = found == null && column.getTable().getCatalog() == null && column.getTable().getSchema() == null
            && t.getAlias().equalsIgnoreCase(column.getTableName()) ? t : found;
      }
      if (found != null) {
        column.table = found;
      } else {
        unresolved.add(column);
      }
    }
    // Unmatched columns join the enclosing SELECT's list so an outer alias used inside a subquery
    // is resolved there; at the outermost SELECT they keep the qualifier they were read with.
    if (!qualifiedColumns.isEmpty()) {
      qualifiedColumns.peek().addAll(unresolved);
    }
  }

  /**
   * JOIN alone means INNER; the other types need their word, an optional OUTER and then JOIN, and
   * null means no join starts here with nothing consumed.
   */
  private JoinType joinType() {
    if (in.accept("JOIN")) {
      return JoinType.INNER;
    }
    JoinType type;
    if (in.accept("INNER")) {
      type = JoinType.INNER;
    } else if (in.accept("LEFT")) {
      type = JoinType.LEFT;
    } else if (in.accept("RIGHT")) {
      type = JoinType.RIGHT;
    } else if (in.accept("FULL")) {
      type = JoinType.FULL;
    } else if (in.accept("CROSS")) {
      type = JoinType.CROSS;
    } else {
      return null;
    }
    in.accept("OUTER");
    in.consume("JOIN");
    return type;
  }

  /**
   * Reads the next token as a Java int; text such as 10.5, or a number above Integer.MAX_VALUE,
   * raises a parse error at that token.
   */
  private int integer() {
    Token t = in.next();
    try {
      return Integer.parseInt(t.text);
    } catch (NumberFormatException e) {
      throw in.error("A whole number was expected", t);
    }
  }

  /**
   * Unlike a table alias, a string token is also accepted as an alias here, as in SELECT a
   * 'total'.
   */
  private ColumnExpr selectItem() {
    ColumnExpr c = column(additive());
    if (in.accept("AS")) {
      c.setAlias(name());
    } else if (in.peek().kind == Token.Kind.QUOTED || in.peek().kind == Token.Kind.STRING
        || (in.peek().kind == Token.Kind.WORD
        && !RESERVED.contains(in.peek().text.toUpperCase()))) {
      c.setAlias(in.next().text);
    }
    return c;
  }

  /**
   * The expression as an item of a column list: constants and parameters are wrapped.
   */
  private ColumnExpr column(Expression e) {
    // Columns pass through unchanged; a parameter becomes a FieldRef and a constant a
    // LiteralOperand, and anything else, such as a comparison, is rejected in a select list.
    if (e instanceof ColumnExpr) {
      return (ColumnExpr) e;
    }
    if (e instanceof BoundValue) {
      BoundValue v = (BoundValue) e;
      return v.isParameter() ? new FieldRef(v) : new LiteralOperand(v);
    }
    throw in.error("A column or value was expected", in.peek());
  }

  /**
   * IGNORE and INTO are both optional; only one parenthesized row of VALUES is read.
   */
  private ParsedStatement insert() {
    in.next();
    in.accept("IGNORE");
    in.accept("INTO");
    InsertStatement s = new InsertStatement(tableName(false));
    ArrayList<String> names = new ArrayList<String>();
    if (in.accept("(")) {
      do {
        String column = name();
        // Dotted column names are kept whole, so (t.a, b) records "t.a" and "b".
        while (in.accept(".")) {
          column += "." + name();
        }
        names.add(column);
      } while (in.accept(","));
      in.consume(")");
    }
    if (!acceptAny("VALUES", "VALUE")) {
      throw in.error("VALUES was expected", in.peek());
    }
    in.consume("(");
    int i = 0;
    do {
      Expression value = or();
      // The count check runs as each value is read, so a surplus value fails at once; with no
      // column list every value gets a null column name and any count is allowed.
      if (!names.isEmpty() && i >= names.size()) {
        throw in.error("There are more values than columns", in.peek());
      }
      s.columns.add(new ColumnField(names.isEmpty() ? null : names.get(i), value));
      i++;
    } while (in.accept(","));
    in.consume(")");
    // After the closing ')' the count must match exactly: two names with one value fail here.
    if (!names.isEmpty() && i != names.size()) {
      throw in.error("There are fewer values than columns", in.peek());
    }
    return s;
  }

  private ParsedStatement update() {
    in.next();
    UpdateStatement s = new UpdateStatement(tableName(true));
    // USE or FORCE INDEX (a, b) lists the key columns into keyExpressions; INDEX or KEY may also
    // be left out.
    if (acceptAny("USE", "FORCE")) {
      acceptAny("INDEX", "KEY");
      in.consume("(");
      do {
        s.keyExpressions.add(new ColumnField(name()));
      } while (in.accept(","));
      in.consume(")");
    }
    in.consume("SET");
    do {
      // For a dotted target only the last part is kept: SET t.a = 1 records column "a".
      String column = name();
      while (in.accept(".")) {
        column = name();
      }
      in.consume("=");
      s.columns.add(new ColumnField(column, or()));
    } while (in.accept(","));
    s.where = where();
    return s;
  }

  /**
   * TEMPORARY and IF NOT EXISTS are read and dropped.
   */
  private ParsedStatement create() {
    in.next();
    in.accept("TEMPORARY");
    in.consume("TABLE");
    if (in.accept("IF")) {
      in.consume("NOT");
      in.consume("EXISTS");
    }
    CreateTableStatement s = new CreateTableStatement(tableName(false));
    in.consume("(");
    ArrayList<String> keys = new ArrayList<String>();
    do {
      if (in.accept("PRIMARY")) {
        in.consume("KEY");
        in.consume("(");
        do {
          keys.add(name());
        } while (in.accept(","));
        in.consume(")");
      } else if (in.peek().equals("CONSTRAINT") || in.peek().equals("KEY")
          || in.peek().equals("INDEX") || in.peek().equals("UNIQUE")
          || in.peek().equals("FOREIGN")) {
        // Named constraints, keys, indexes and foreign keys are skipped without being kept.
        skipDefinition();
      } else {
        s.columns.add(columnItem());
      }
    } while (in.accept(","));
    in.consume(")");
    // Columns named in a table-level PRIMARY KEY list are marked case-insensitively; |= keeps a
    // key flag already set by an inline PRIMARY KEY.
    for (Object o : s.columns) {
      ColumnItem c = (ColumnItem) o;
      for (String k : keys) {
        c.isKey |= k.equalsIgnoreCase(c.name);
      }
    }
    // Table options such as ENGINE=InnoDB are not kept.
    skipRest();
    return s;
  }

  /**
   * Exactly one column is read per statement; COLUMN after the action word is optional.
   */
  private ParsedStatement alter() {
    in.next();
    in.consume("TABLE");
    QualifiedName table = tableName(false);
    Token action = in.next();
    if (!action.equals("ADD") && !action.equals("DROP") && !action.equals("MODIFY")
        && !action.equals("ALTER")) {
      throw in.error("ADD, DROP, MODIFY or ALTER was expected", action);
    }
    AlterTableStatement s = new AlterTableStatement(table);
    in.accept("COLUMN");
    // DROP needs only the column name, while ADD, MODIFY and ALTER read a full column definition.
    if (action.equals("DROP")) {
      ColumnItem c = new ColumnItem();
      c.name = name();
      s.columns.add(c);
    } else {
      s.columns.add(columnItem());
    }
    return s;
  }

  /**
   * name type[(size[, scale])] [NOT NULL | NULL] [PRIMARY KEY] [DEFAULT value] ...
   */
  private ColumnItem columnItem() {
    ColumnItem c = new ColumnItem();
    c.name = name();
    c.dataType = name();
    // Joins multi-word types, so CHARACTER VARYING and DOUBLE PRECISION each become one type
    // string.
    while (in.peek().equals("VARYING") || in.peek().equals("PRECISION")) {
      c.dataType += " " + in.next().text;
    }
    // Size and scale are kept as raw token text: DECIMAL(10, 2) gives size "10" and scale "2".
    if (in.accept("(")) {
      c.size = in.next().text;
      if (in.accept(",")) {
        c.scale = in.next().text;
      }
      in.consume(")");
    }
    // Attributes are read until the ',' or ')' that closes this column, so the caller's loop sees
    // that token next.
    while (!atEnd() && !in.peek().equals(",") && !in.peek().equals(")")) {
      if (in.accept("NOT")) {
        in.consume("NULL");
        c.nullable = false;
      } else if (in.accept("PRIMARY")) {
        in.consume("KEY");
        c.isKey = true;
      } else if (in.accept("DEFAULT")) {
        // unary() is used so DEFAULT -1 reads as the number -1; a constant is stored as its
        // string, anything else as its expression text.
        Expression e = unary();
        c.defaultValue = e.getValue() != null ? e.getValue().getString(null) : e.getText();
      } else {
        // NULL, UNSIGNED, AUTO_INCREMENT, IDENTITY, COLLATE x, COMMENT 'x', ...
        in.next();
      }
    }
    return c;
  }

  /**
   * Tracks parentheses so commas inside, as in FOREIGN KEY (a, b) REFERENCES t (a, b), do not end
   * the definition; it stops at the next ',' or ')' at depth zero.
   */
  private void skipDefinition() {
    int depth = 0;
    while (!atEnd() && (depth > 0 || (!in.peek().equals(",") && !in.peek().equals(")")))) {
      Token t = in.next();
      depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
    }
  }

  /**
   * EXEC name [@param =] value, ..., CALL name(value, ...), or name value, ...
   */
  private ParsedStatement exec() {
    // The procedure name is read like a table name; arguments may be wrapped in parentheses, as in
    // CALL p(1, 2).
    ShowDatabasesStatement s = new ShowDatabasesStatement(tableName(false));
    boolean parenthesized = in.accept("(");
    // No arguments are read at the end of the text or for an empty (), so CALL p() and EXEC p both
    // give an empty list.
    if (!atEnd() && !(parenthesized && in.peek().equals(")"))) {
      do {
        Expression value = additive();
        // In @p = 5 the left side names the argument, so that parameter is taken back from the
        // shared list and only the value after '=' is kept.
        if (value instanceof BoundValue && ((BoundValue) value).isParameter() && in.accept("=")) {
          parameters.remove(value);
          value = additive();
        }
        // Each argument must be a constant or parameter; an expression such as 1 + 2 is rejected.
        if (!(value instanceof BoundValue)) {
          throw in.error("An argument must be a constant or a parameter", in.peek());
        }
        s.parameters.add((BoundValue) value);
      } while (in.accept(","));
    }
    if (parenthesized) {
      in.consume(")");
    }
    return s;
  }

  /**
   * FULL, GLOBAL and SESSION (or LOCAL, which maps to SESSION) are recorded as one modifier before
   * the kind word.
   */
  private ParsedStatement show() {
    in.next();
    String modifier = null;
    if (in.accept("FULL")) {
      modifier = "FULL";
    } else if (in.accept("GLOBAL")) {
      modifier = "GLOBAL";
    } else if (acceptAny("SESSION", "LOCAL")) {
      modifier = "SESSION";
    }
    Token kind = in.next();
    int type;
    QualifiedName table = null;
    String database = null;
    switch (kind.text.toUpperCase()) {
      case "COLUMNS":
      case "FIELDS":
      case "INDEX":
      case "INDEXES":
      case "KEYS":
        // COLUMNS and FIELDS map to COLUMNS, every other word of this case to INDEX; the FROM or
        // IN before the table is required.
        type = kind.equals("COLUMNS") || kind.equals("FIELDS") ? ShowStatement.COLUMNS
            : ShowStatement.INDEX;
        if (!acceptAny("FROM", "IN")) {
          throw in.error("FROM was expected", in.peek());
        }
        table = tableName(false);
        // A second FROM or IN names the database; otherwise the table's schema part is used, which
        // may be null.
        database = acceptAny("FROM", "IN") ? name() : table.getSchema();
        break;
      case "CHARACTER":
        in.consume("SET");
        type = ShowStatement.CHARACTER_SET;
        break;
      case "CHARSET":
        type = ShowStatement.CHARACTER_SET;
        break;
      case "COLLATION":
        type = ShowStatement.COLLATION;
        break;
      case "DATABASES":
      case "SCHEMAS":
        type = ShowStatement.DATABASES;
        break;
      case "STATUS":
        type = ShowStatement.STATUS;
        break;
      case "VARIABLES":
        type = ShowStatement.VARIABLES;
        break;
      case "WARNINGS":
      case "ERRORS":
        type = ShowStatement.WARNINGS;
        skipRest();
        break;
      case "TABLES":
        type = ShowStatement.TABLES;
        database = acceptAny("FROM", "IN") ? name() : null;
        break;
      case "MASTER":
      case "FUNCTION":
      case "PROCEDURE":
      case "TABLE":
        in.consume("STATUS");
        type = kind.equals("MASTER") ? ShowStatement.MASTER_STATUS
            : kind.equals("FUNCTION") ? ShowStatement.FUNCTION_STATUS
            : kind.equals("PROCEDURE") ? ShowStatement.PROCEDURE_STATUS
            : ShowStatement.TABLE_STATUS;
        // Only TABLE STATUS reads a FROM or IN database; the other status kinds leave it null.
        database = type == ShowStatement.TABLE_STATUS && acceptAny("FROM", "IN") ? name() : null;
        break;
      default:
        // SHOW CREATE TABLE t reads the table; any other unrecognised kind is kept as OTHER with
        // its remaining tokens skipped.
        if (kind.equals("CREATE") && in.accept("TABLE")) {
          type = ShowStatement.CREATE_TABLE;
          table = tableName(false);
          database = table.getSchema();
        } else {
          type = ShowStatement.OTHER;
          skipRest();
        }
    }
    Criteria criteria = null;
    // LIKE 'x%' becomes a LIKE comparison with a null left side; WHERE reads a full condition.
    if (in.accept("LIKE")) {
      criteria = new ComparisonExpr(null, ComparisonOperator.LIKE, additive());
    } else if (in.accept("WHERE")) {
      criteria = criteria();
    }
    return new ShowStatement(type, modifier, table, database, criteria);
  }

  /**
   * Each comma-separated assignment is added with a scope that is null, "GLOBAL", "SESSION" or "@"
   * for user variables.
   */
  private ParsedStatement set() {
    in.next();
    SetVariablesStatement s = new SetVariablesStatement();
    do {
      String scope = null;
      Token t = in.next();
      // GLOBAL, SESSION or LOCAL counts as a scope only when a name or TRANSACTION follows, so a
      // variable called session can still be assigned; LOCAL maps to SESSION.
      if ((t.equals("GLOBAL") || t.equals("SESSION") || t.equals("LOCAL"))
          && (in.peek().isName() || in.peek().equals("TRANSACTION"))) {
        scope = t.equals("GLOBAL") ? "GLOBAL" : "SESSION";
        t = in.next();
      }
      String name;
      if (t.kind == Token.Kind.VARIABLE) {
        // The first character is dropped and variableName() drops the next: @@global.x gives scope
        // GLOBAL and name x.
        String[] v = variableName(t.text.substring(1));
        scope = v[0];
        name = v[1];
      } else if (t.kind == Token.Kind.PARAMETER && t.text.startsWith("@")) {
        scope = "@";
        name = t.text.substring(1);
      } else if (t.equals("NAMES")) {
        String value = name();
        if (in.accept("COLLATE")) {
          value += "." + name();
        }
        s.add(scope, "NAMES", value);
        continue;
      } else if ((t.equals("CHARACTER") && in.accept("SET")) || t.equals("CHARSET")) {
        s.add(scope, "CHARACTER SET", name());
        continue;
      } else if (t.equals("TRANSACTION")) {
        StringBuilder rest = new StringBuilder();
        while (!atEnd()) {
          rest.append(rest.length() > 0 ? " " : "").append(in.next().text);
        }
        s.add(scope, "TRANSACTION", rest.toString());
        continue;
      } else if (t.isName()) {
        name = t.text;
      } else {
        throw in.error("A variable was expected", t);
      }
      // Both = and := are accepted as the assignment sign.
      if (!in.accept("=") && !in.accept(":=")) {
        // A first item without a scope followed by one word that ends the statement gives a
        // SetStatement built from that second word; any other shape is an error at the token where
        // '=' was expected.
        if (s.getCount() == 0 && scope == null && in.peek().kind == Token.Kind.WORD) {
          SetStatement option = new SetStatement(in.next().text);
          if (atEnd()) {
            return option;
          }
        }
        throw in.error("'=' was expected", in.peek());
      }
      s.add(scope, name, setValue());
    } while (in.accept(","));
    return s;
  }

  /**
   * A reserved word other than NULL is returned as its text, so SET x = ON yields "ON".
   */
  private String setValue() {
    if (in.peek().kind == Token.Kind.WORD && RESERVED.contains(in.peek().text.toUpperCase())
        && !in.peek().equals("NULL")) {
      return in.next().text;
    }
    // Constants yield their string form, an unqualified bare word such as ANSI yields its name,
    // and any other expression its text.
    Expression e = or();
    if (e instanceof BoundValue && !((BoundValue) e).isParameter()) {
      return e.getValue().getString(null);
    }
    if (e instanceof ColumnField && e.getValue() == null && ((ColumnField) e).getTable() == null) {
      return ((ColumnField) e).getName();
    }
    return e.getText();
  }

  /**
   * Splits "@global.name", the text after the first @ of @@global.name, into {scope, name}.
   */
  private static String[] variableName(String reference) {
    // Drops the first character; a dot past position zero splits off GLOBAL, SESSION or LOCAL,
    // with LOCAL mapped to SESSION: "@session.autocommit" gives {"SESSION", "autocommit"}, while
    // "@x.y" gives {null, "x.y"}.
    String name = reference.substring(1);
    int dot = name.indexOf('.');
    if (dot > 0) {
      String scope = name.substring(0, dot).toUpperCase();
      if (scope.equals("GLOBAL") || scope.equals("SESSION") || scope.equals("LOCAL")) {
        return new String[] { scope.equals("GLOBAL") ? "GLOBAL" : "SESSION",
            name.substring(dot + 1) };
      }
    }
    return new String[] { null, name };
  }

  // ---------------------------------------------------------------- expressions

  private Criteria criteria() {
    // The starting token is remembered so an error points where the condition began, not where
    // reading stopped.
    Token at = in.peek();
    return (Criteria) condition(or(), at);
  }

  /**
   * Rejects anything that is not a Criteria, as a bare value a + 1 where a condition is needed,
   * with the error placed at the given token.
   */
  private Expression condition(Expression e, Token at) {
    if (!(e instanceof Criteria)) {
      throw in.error("A condition was expected", at);
    }
    return e;
  }

  /**
   * Lowest precedence level; the operators chain to the left, so a OR b OR c builds (a OR b) OR c,
   * and each side must be a condition.
   */
  private Expression or() {
    Token at = in.peek();
    Expression left = and();
    while (acceptAny("OR", "||")) {
      condition(left, at);
      Token right = in.peek();
      left = new CompoundCriteria(left, LogicalOperator.Or, condition(and(), right));
    }
    return left;
  }

  /**
   * Binds tighter than OR, so a OR b AND c reads as a OR (b AND c).
   */
  private Expression and() {
    Token at = in.peek();
    Expression left = not();
    while (acceptAny("AND", "&&")) {
      condition(left, at);
      Token right = in.peek();
      left = new CompoundCriteria(left, LogicalOperator.And, condition(not(), right));
    }
    return left;
  }

  /**
   * Recursion allows stacked negation such as NOT NOT a, each level wrapping a condition.
   */
  private Expression not() {
    if (acceptAny("NOT", "!")) {
      Token at = in.peek();
      return new NotCriteria(condition(not(), at));
    }
    return predicate();
  }

  /**
   * EXISTS takes a parenthesized nested SELECT; any other predicate starts with an additive value.
   */
  private Expression predicate() {
    if (in.accept("EXISTS")) {
      in.consume("(");
      ReportQuery q = (ReportQuery) select(true);
      in.consume(")");
      return new NestedQueryCriteria(new SubqueryValue(q));
    }
    Expression left = additive();
    // A NOT here must be followed by LIKE, IN or BETWEEN, and it negates only that test.
    boolean negated = in.accept("NOT");
    Criteria c;
    if (in.accept("LIKE")) {
      Expression pattern = additive();
      Expression escape = in.accept("ESCAPE") ? additive() : null;
      c = new ComparisonExpr(left, ComparisonOperator.LIKE, null, pattern, escape);
    } else if (in.accept("IN")) {
      in.consume("(");
      Expression right;
      if (in.peek().equals("SELECT")) {
        right = new SubqueryValue((ReportQuery) select(true));
      } else {
        ExpressionList<Expression> values = new ExpressionList<Expression>();
        do {
          values.add(additive());
        } while (in.accept(","));
        right = new ValueList(values);
      }
      in.consume(")");
      // IN returns directly because its negation is folded into the NOT_IN operator instead of a
      // NotCriteria wrapper.
      return new ComparisonExpr(left,
          negated ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, right);
    } else if (in.accept("BETWEEN")) {
      Expression low = additive();
      in.consume("AND");
      Expression high = additive();
      // BETWEEN is expanded with the left value in both halves: a BETWEEN 1 AND 5 becomes a >= 1
      // AND a <= 5.
      c = new CompoundCriteria(new ComparisonExpr(left, ComparisonOperator.GREATER_EQUAL, low),
          LogicalOperator.And, new ComparisonExpr(left, ComparisonOperator.LESS_EQUAL, high));
    } else if (negated) {
      throw in.error("LIKE, IN or BETWEEN was expected", in.peek());
    } else if (in.accept("IS")) {
      boolean not = in.accept("NOT");
      in.consume("NULL");
      return new ComparisonExpr(left, not ? ComparisonOperator.IS_NOT : ComparisonOperator.IS,
          new BoundValue(ValueFactory.nullValue()));
    } else {
      Token t = in.peek();
      // Only symbol tokens can be comparison operators; when none follows, the value itself is
      // returned, which condition() later rejects where a condition is needed.
      ComparisonOperator op = t.kind == Token.Kind.SYMBOL ? ComparisonOperator.fromText(t.text)
          : null;
      if (op == null || op == ComparisonOperator.LIKE) {
        return left;
      }
      in.next();
      Token q = in.peek();
      // The qualifier text is taken from the token peeked before accepting it, so = ANY (SELECT
      // ...) records "ANY".
      String qualifier = acceptAny("ANY", "ALL", "SOME") ? q.text.toUpperCase() : null;
      return new ComparisonExpr(left, op, qualifier, additive(), null);
    }
    return negated ? new NotCriteria(c) : c;
  }

  /**
   * Left-associative: a - b - c builds (a - b) - c as nested operand pairs.
   */
  private Expression additive() {
    Expression left = multiplicative();
    while (in.peek().equals("+") || in.peek().equals("-")) {
      String op = in.next().text;
      left = new ComparisonOperand(null, new OperandPair(op, left, multiplicative()));
    }
    return left;
  }

  private Expression multiplicative() {
    Expression left = unary();
    while (in.peek().equals("*") || in.peek().equals("/") || in.peek().equals("%")
        || in.peek().equals("DIV") || in.peek().equals("MOD")) {
      // Upper-casing makes div and mod match DIV and MOD; like the symbols, they bind tighter than
      // + and -.
      String op = in.next().text.toUpperCase();
      left = new ComparisonOperand(null, new OperandPair(op, left, unary()));
    }
    return left;
  }

  private Expression unary() {
    // A minus before a numeric constant is folded into its text: - 5 gives "-5", and - - 5 gives
    // "5" because a leading minus is removed; other operands get a pair with a null left side.
    if (in.accept("-")) {
      Expression e = unary();
      ColumnValue v = e.getValue();
      if (e instanceof BoundValue && v != null && v.getType() == DataType.NUMBER) {
        String text = v.getString("");
        return new BoundValue(DataType.NUMBER, text.startsWith("-") ? text.substring(1) : "-" + text);
      }
      return new ComparisonOperand(null, new OperandPair("-", null, e));
    }
    in.accept("+");
    return primary();
  }

  private Expression primary() {
    Token t = in.next();
    switch (t.kind) {
      case STRING:
        return new BoundValue(DataType.STRING, t.text);
      case NUMBER:
        return new BoundValue(DataType.NUMBER, t.text);
      case VARIABLE:
        return new BoundValue(t.text);
      case PARAMETER:
        // A '?' gets the next number, so the third marker is "@3"; named parameters keep their own
        // text.
        BoundValue p = new BoundValue(t.text.equals("?") ? "@" + (++markers) : t.text);
        parameters.add(p);
        return p;
      case SYMBOL:
        if (t.equals("(")) {
          // Parentheses hold either a nested SELECT or any expression, conditions included.
          Expression e = in.peek().equals("SELECT") ? new SubqueryValue((ReportQuery) select(true)) : or();
          in.consume(")");
          return e;
        }
        if (t.equals("*")) {
          return new AllColumns();
        }
        throw in.error("A value was expected", t);
      case END:
        throw in.error("A value was expected", t);
      default:
    }
    if (t.kind == Token.Kind.WORD) {
      String word = t.text.toUpperCase();
      switch (word) {
        case "NULL":
          return new BoundValue(ValueFactory.nullValue());
        case "TRUE":
        case "FALSE":
          return new BoundValue(DataType.BOOLEAN, word);
        case "CASE":
          return caseExpression();
        case "DATE":
        case "TIME":
        case "TIMESTAMP":
          // DATE, TIME or TIMESTAMP directly before a string make a DATETIME constant; otherwise
          // the word falls through and is read as a name.
          if (in.peek().kind == Token.Kind.STRING) {
            return new BoundValue(DataType.DATETIME, in.next().text);
          }
          break;
        case "CURRENT_DATE":
        case "CURRENT_TIME":
        case "CURRENT_TIMESTAMP":
        case "CURRENT_USER":
          // These words without parentheses become zero-argument functions; with '(' they are read
          // as ordinary calls below.
          if (!in.peek().equals("(")) {
            return new FunctionExpr(word, new ExpressionList<Expression>());
          }
          break;
        default:
          if (RESERVED.contains(word) && !in.peek().equals("(")) {
            throw in.error("A value was expected", t);
          }
      }
    }
    // Collects a dotted name such as db.t.col; t.* ends the name at once as all columns of that
    // qualifier.
    ArrayList<String> parts = new ArrayList<String>();
    parts.add(t.text);
    while (in.accept(".")) {
      if (in.accept("*")) {
        return new AllColumns(qualifier(parts, parts.size()));
      }
      Token part = in.next();
      if (!part.isName()) {
        throw in.error("A name was expected", part);
      }
      parts.add(part.text);
    }
    String name = parts.get(parts.size() - 1);
    QualifiedName qualifier = qualifier(parts, parts.size() - 1);
    // A '(' after the name makes a function call, with any dotted prefix kept as its qualifier.
    if (in.peek().equals("(")) {
      return new FunctionExpr(name, qualifier, arguments());
    }
    ColumnField column = new ColumnField(qualifier, name);
    // Only qualified columns read inside a SELECT are recorded, for resolveQualifiers() to match
    // against that SELECT's tables.
    if (qualifier != null && !qualifiedColumns.isEmpty()) {
      qualifiedColumns.peek().add(column);
    }
    return column;
  }

  /**
   * Right-aligns the parts into catalog, schema and table, so two parts [s, t] give {null, s, t};
   * zero parts means no qualifier, and more than three, a four-part qualifier plus the column, is
   * an error.
   */
  private QualifiedName qualifier(ArrayList<String> parts, int count) {
    if (count == 0) {
      return null;
    }
    if (count > 3) {
      throw in.error("A name has at most four parts", in.peek());
    }
    String[] n = new String[3];
    for (int i = 0; i < count; i++) {
      n[3 - count + i] = parts.get(i);
    }
    return new QualifiedName(n[0], n[1], n[2]);
  }

  /**
   * (arguments); DISTINCT before them makes one DISTINCT(...) argument, as in COUNT(DISTINCT a).
   */
  private ExpressionList<Expression> arguments() {
    // An empty () gives an empty list.
    in.consume("(");
    ExpressionList<Expression> args = new ExpressionList<Expression>();
    if (in.accept(")")) {
      return args;
    }
    ExpressionList<Expression> target = args;
    // With DISTINCT, the arguments go into an inner list held by one DISTINCT function, which
    // becomes the only outer argument.
    if (in.accept("DISTINCT")) {
      target = new ExpressionList<Expression>();
      args.add(new FunctionExpr("DISTINCT", target));
    }
    do {
      target.add(or());
    } while (in.accept(","));
    in.consume(")");
    return args;
  }

  /**
   * CASE [operand] WHEN condition THEN value ... [ELSE value] END, as the arguments operand (or
   * null), condition, value, ..., else value.
   */
  private Expression caseExpression() {
    // The first slot holds the CASE operand, or null when WHEN follows at once; then come pairs of
    // condition and value: CASE x WHEN 1 THEN 'a' ELSE 'b' END gives [x, 1, 'a', 'b'].
    ExpressionList<Expression> args = new ExpressionList<Expression>();
    args.add(in.peek().equals("WHEN") ? null : or());
    while (in.accept("WHEN")) {
      args.add(or());
      in.consume("THEN");
      args.add(or());
    }
    // A size of one means no WHEN pair was read, which is an error.
    if (args.size() == 1) {
      throw in.error("WHEN was expected", in.peek());
    }
    if (in.accept("ELSE")) {
      args.add(or());
    }
    in.consume("END");
    return new FunctionExpr("CASE", args);
  }
}
