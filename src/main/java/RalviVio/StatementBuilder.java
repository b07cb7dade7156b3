/*
 * Turns parsed statement and expression trees back into SQL text by appending to one growing
 * buffer, so a builder is meant to write one statement and then be read with toSql. Each append
 * walks the tree recursively, picking its output by the node's runtime class, and throws
 * ApiException for a class it has no case for. Three choices set at construction shape the text:
 * how names are quoted, how parameters are written, and whether row limits come out as LIMIT or as
 * TOP. create gives the bracket-quoting form, where a parameter is written as its literal text and
 * LIMIT is kept.
 */
package RalviVio;

import java.util.function.Function;

/**
 * Writes statement and expression trees back as SQL text: by default the text that
 * SqlStatement.parse reads (names in [brackets], parameters as @name, LIMIT), or, for a database,
 * with its identifier quoting, its parameter text and TOP in place of LIMIT.
 */
public class StatementBuilder {
  /**
   * Holds the whole output; every append adds to it, and nothing is ever removed.
   */
  private final StringBuilder sql = new StringBuilder();
  private final Function<String, String> quoter;
  private final Function<BoundValue, String> parameters;
  /**
   * When false, a limit is written as TOP n right after SELECT and any DISTINCT, not as a trailing
   * LIMIT.
   */
  private final boolean supportsLimit;

  public static StatementBuilder create() {
    // Doubling a closing bracket keeps it inside the name, so a]b is written as [a]]b].
    return new StatementBuilder(name -> "[" + name.replace("]", "]]") + "]", BoundValue::getLiteral, true);
  }

  /**
   * quoter quotes a name; parameters gives the text of a parameter reference.
   */
  public StatementBuilder(Function<String, String> quoter, Function<BoundValue, String> parameters,
      boolean supportsLimit) {
    this.quoter = quoter;
    this.parameters = parameters;
    this.supportsLimit = supportsLimit;
  }

  public String toSql() {
    return sql.toString();
  }

  /**
   * Writes up to three dotted parts. A null part is skipped while nothing has been written yet,
   * but once a part is written a later null leaves an empty slot, so catalog c, no schema and
   * table t gives [c]..[t], while no catalog, schema s and table t gives [s].[t].
   */
  public String quoteTableName(QualifiedName name) {
    StringBuilder text = new StringBuilder();
    for (String part : new String[] { name.getCatalog(), name.getSchema(), name.getName() }) {
      if (part != null || text.length() > 0) {
        text.append(text.length() > 0 ? "." : "").append(part == null ? "" : quote(part));
      }
    }
    return text.toString();
  }

  /**
   * An asterisk is never passed to the quoter, so a table's * stays bare.
   */
  private String quote(String name) {
    return "*".equals(name) ? name : quoter.apply(name);
  }

  private StatementBuilder text(String s) {
    sql.append(s);
    return this;
  }

  private void table(QualifiedName name) {
    text(quoteTableName(name));
    if (name.hasAlias()) {
      text(" ").text(quote(name.getAlias()));
    }
  }

  /**
   * Each item is cast to Expression and separated by ", ".
   */
  private void list(Iterable<?> items) {
    String separator = "";
    for (Object item : items) {
      text(separator);
      separator = ", ";
      append((Expression) item);
    }
  }

  public StatementBuilder append(ParsedStatement s) {
    if (s instanceof SelectQuery) {
      select((SelectQuery) s);
    } else if (s instanceof InsertStatement) {
      // The column-name list is written only when at least one column has a name; VALUES is
      // written in every case, one value per column.
      text("INSERT INTO ").text(quoteTableName(s.getTable()));
      boolean named = false;
      for (Object c : s.getColumns()) {
        named |= ((ColumnExpr) c).getName() != null;
      }
      if (named) {
        text(" (");
        String separator = "";
        for (Object c : s.getColumns()) {
          text(separator).text(quote(((ColumnExpr) c).getName()));
          separator = ", ";
        }
        text(")");
      }
      text(" VALUES (");
      String separator = "";
      for (Object c : s.getColumns()) {
        text(separator).append(((ColumnExpr) c).getValueExpression());
        separator = ", ";
      }
      text(")");
    } else if (s instanceof UpdateStatement) {
      text("UPDATE ").table(s.getTable());
      text(" SET ");
      String separator = "";
      for (Object c : s.getColumns()) {
        ColumnExpr column = (ColumnExpr) c;
        text(separator).text(quote(column.getName())).text(" = ");
        append(column.getValueExpression());
        separator = ", ";
      }
      where(s.getWhere());
    } else if (s instanceof DeleteStatement) {
      text("DELETE FROM ").table(s.getTable());
      where(s.getWhere());
    } else if (s instanceof CreateTableStatement) {
      createTable(s);
    } else if (s instanceof DropTableStatement) {
      // IF EXISTS is added only when the statement was read or built with it.
      text("DROP TABLE ").text(((DropTableStatement) s).isIfExists() ? "IF EXISTS " : "");
      text(quoteTableName(s.getTable()));
    } else if (s instanceof ShowDatabasesStatement) {
      // Writes EXEC, the name, and then a space and the parameters only when there are any.
      text("EXEC ").text(quoteTableName(s.getTable())).text(s.getParameters().isEmpty() ? "" : " ");
      list(s.getParameters());
    } else if (s instanceof StartTransactionStatement) {
      text("START TRANSACTION");
    } else if (s instanceof CommitStatement) {
      text("COMMIT");
    } else if (s instanceof TransactionStatement) {
      // Reached only after the CommitStatement check, so a TransactionStatement that is not a
      // CommitStatement is written as ROLLBACK.
      text("ROLLBACK");
    } else {
      throw new ApiException("sql:write", "The statement " + s.getClass().getSimpleName()
          + " cannot be written as SQL.");
    }
    return this;
  }

  private void where(Criteria where) {
    if (where != null) {
      text(" WHERE ").append(where);
    }
  }

  private void select(SelectQuery q) {
    text("SELECT ").text(q.isDistinct() ? "DISTINCT " : "");
    // TOP is written only when LIMIT is not supported and a limit is set; a negative limit means
    // there is none. Example: a limit of 5 without LIMIT support gives SELECT TOP 5 ....
    text(supportsLimit || q.getLimit() < 0 ? "" : "TOP " + q.getLimit() + " ");
    String separator = "";
    for (Object c : q.getColumns()) {
      ColumnExpr column = (ColumnExpr) c;
      text(separator).append(column);
      if (column.getAlias() != null) {
        text(" AS ").text(quote(column.getAlias()));
      }
      separator = ", ";
    }
    if (q.getTable() != null) {
      text(" FROM ").table(q.getTable());
    }
    for (JoinClause join : q.getJoins()) {
      // An INNER join with no condition is written as a comma join (FROM a, b); every other join
      // is written as its type name followed by JOIN, with ON only when it has a condition.
      if (join.getCondition() == null && join.getJoinType() == JoinType.INNER) {
        text(", ").table(join.getTable());
      } else {
        text(" ").text(join.getJoinType().name()).text(" JOIN ").table(join.getTable());
        if (join.getCondition() != null) {
          text(" ON ").append(join.getCondition());
        }
      }
    }
    where(q.getWhere());
    if (!q.getGroupBy().isEmpty()) {
      text(" GROUP BY ").list(q.getGroupBy());
    }
    if (q.getHaving() != null) {
      text(" HAVING ").append(q.getHaving());
    }
    // The first order item gets the ORDER BY keyword; every later one is preceded by a comma.
    separator = " ORDER BY ";
    for (SortOrderItem item : q.getOrderBy()) {
      text(separator).append(item.getExpression());
      text(item.getOrder() == SortOrder.Desc ? " DESC" : "");
      if (item.hasNullsOrder()) {
        text(item.isNullsFirst() ? " NULLS FIRST" : " NULLS LAST");
      }
      separator = ", ";
    }
    if (supportsLimit && q.getLimit() >= 0) {
      text(" LIMIT " + q.getLimit());
    }
    // OFFSET is written whenever it is 0 or more, even when the limit came out as TOP.
    if (q.getOffset() >= 0) {
      text(" OFFSET " + q.getOffset());
    }
  }

  /**
   * Writes each column as name, type, optional (size, scale), NOT NULL and DEFAULT, then collects
   * the key columns into a single trailing PRIMARY KEY clause. Example: DECIMAL with size 10 and
   * scale 2 gives DECIMAL(10, 2).
   */
  private void createTable(ParsedStatement s) {
    text("CREATE TABLE ").text(quoteTableName(s.getTable())).text(" (");
    StringBuilder keys = new StringBuilder();
    String separator = "";
    for (Object o : s.getColumns()) {
      ColumnItem c = (ColumnItem) o;
      text(separator).text(quote(c.name)).text(" ").text(c.dataType);
      if (c.size != null) {
        text("(").text(c.size).text(c.scale != null ? ", " + c.scale : "").text(")");
      }
      // Key columns are always NOT NULL, even when marked nullable.
      text(c.nullable && !c.isKey ? "" : " NOT NULL");
      if (c.defaultValue != null) {
        text(" DEFAULT ").text(SqlEscaper.escape(c.defaultValue));
      }
      if (c.isKey) {
        keys.append(keys.length() > 0 ? ", " : "").append(quote(c.name));
      }
      separator = ", ";
    }
    if (keys.length() > 0) {
      text(", PRIMARY KEY (").text(keys.toString()).text(")");
    }
    text(")");
  }

  public StatementBuilder append(Expression e) {
    // A null expression is written as NULL. A bound parameter goes through the parameter function,
    // and any other bound value is written as its literal.
    if (e == null || e instanceof BoundValue) {
      BoundValue v = (BoundValue) e;
      text(v == null ? "NULL" : v.isParameter() ? parameters.apply(v) : v.getLiteral());
    } else if (e instanceof FieldRef || e instanceof LiteralOperand) {
      append(((ColumnExpr) e).getValueExpression());
    } else if (e instanceof AllColumns) {
      QualifiedName table = ((AllColumns) e).getTable();
      text(table == null ? "*" : quoteTableName(table) + ".*");
    } else if (e instanceof FunctionExpr) {
      function((FunctionExpr) e);
    } else if (e instanceof ColumnField) {
      ColumnField c = (ColumnField) e;
      QualifiedName t = c.getTable();
      text(t == null ? "" : (t.hasAlias() ? quote(t.getAlias()) : quoteTableName(t)) + ".").text(quote(c.getName()));
    } else if (e instanceof ComparisonOperand) {
      OperandPair pair = ((ComparisonOperand) e).getOperands();
      // With no left operand the pair is a unary minus; otherwise the whole binary operation is
      // wrapped in parentheses to keep its grouping.
      if (pair.getLeft() == null) {
        text("-").append(pair.getRight());
      } else {
        text("(").append(pair.getLeft()).text(" " + pair.getOperator() + " ");
        append(pair.getRight()).text(")");
      }
    } else if (e instanceof ComparisonExpr) {
      ComparisonExpr c = (ComparisonExpr) e;
      // The left side, the qualifier and ESCAPE are each optional, so only the operator and the
      // right side are always written.
      if (c.getLeft() != null) {
        append(c.getLeft()).text(" ");
      }
      text(c.getOperatorText()).text(" ");
      if (c.getQualifier() != null) {
        text(c.getQualifier()).text(" ");
      }
      append(c.getRight());
      if (c.getEscape() != null) {
        text(" ESCAPE ").append(c.getEscape());
      }
    } else if (e instanceof CompoundCriteria) {
      CompoundCriteria c = (CompoundCriteria) e;
      // Every AND or OR is wrapped in parentheses, so the tree's nesting holds without relying on
      // operator precedence.
      text("(").append(c.getLeft()).text(c.getOperator() == LogicalOperator.And ? " AND " : " OR ");
      append(c.getRight()).text(")");
    } else if (e instanceof NotCriteria) {
      text("NOT (").append(((NotCriteria) e).getOperand()).text(")");
    } else if (e instanceof NestedQueryCriteria) {
      text("EXISTS ").append(((NestedQueryCriteria) e).getInExpression());
    } else if (e instanceof ValueList) {
      text("(").list(((ValueList) e).getValues());
      text(")");
    } else if (e instanceof SubqueryValue) {
      text("(").append(((SubqueryValue) e).getQuery()).text(")");
    } else {
      throw new ApiException("sql:write", "The expression " + e.getClass().getSimpleName()
          + " cannot be written as SQL.");
    }
    return this;
  }

  private void function(FunctionExpr f) {
    ExpressionList<Expression> args = f.getArguments();
    // Argument 0 is the CASE operand and may be null. The arguments after it are read in WHEN/THEN
    // pairs, and an odd one left at the end is the ELSE. Example: [null, c, x, y] gives CASE WHEN
    // c THEN x ELSE y END.
    if (f.getName().equalsIgnoreCase("CASE")) {
      text("CASE");
      if (args.get(0) != null) {
        text(" ").append(args.get(0));
      }
      int i = 1;
      for (; i + 1 < args.size(); i += 2) {
        text(" WHEN ").append(args.get(i)).text(" THEN ").append(args.get(i + 1));
      }
      if (i < args.size()) {
        text(" ELSE ").append(args.get(i));
      }
      text(" END");
    } else if (f.getName().equalsIgnoreCase("DISTINCT")) {
      text("DISTINCT ").list(args);
    } else {
      // A qualifier, when present, is written as a table name followed by a dot before the
      // function name.
      text(f.hasQualifier() ? quoteTableName(f.getQualifier()) + "." : "").text(f.getName());
      text("(").list(args);
      text(")");
    }
  }
}
