/*
 * Evaluates a parsed SELECT in memory. execute reads every row of the table and of each joined
 * table through the model's cursors, builds rows of per-source arrays, joins them in nested loops,
 * filters by WHERE, groups with HAVING, computes the select list, sorts, removes duplicates and
 * cuts the LIMIT and OFFSET page into result, which next and getValue then read. Values are
 * calculated and compared as BigDecimal when they parse as numbers and as case-insensitive text
 * otherwise, and conditions use three-valued logic with null as unknown. A nested query runs in a
 * new executor with this one as its outer handler, and current holds the row that it sees.
 */
package RalviVio;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a SELECT over the rows its model's cursors read: joins, WHERE, GROUP BY with the
 * aggregates, HAVING, the select list with the registered functions and CASE, DISTINCT, ORDER BY,
 * LIMIT and OFFSET; nested queries run as nested executors that take the columns they do not know
 * from this one. It is itself the rows of the result.
 */
final class LocalQueryExecutor implements ResultRows, ResultHandler {
  /**
   * Registry the aggregate and scalar functions are looked up in by name.
   */
  private final ConnectionConfig functions;
  private final ExecModel model;
  private final ParameterList parameters;
  /**
   * Asked for columns that none of this query's sources has; when it is null, such a column fails
   * as unknown.
   */
  private ResultHandler outer;
  private ExecutionModes mode;

  /**
   * sources and sourceFields run in parallel by slot: slot 0 is the FROM table and slot j + 1 the
   * j-th join, in the order open is called.
   */
  private final List<QualifiedName> sources = new ArrayList<QualifiedName>();
  private final List<FieldDescription[]> sourceFields = new ArrayList<FieldDescription[]>();
  /**
   * Caches {slot, column index} by the identity of the parsed column node, so each node is
   * resolved once; unresolved columns are not stored.
   */
  private final Map<ColumnField, int[]> resolved = new IdentityHashMap<ColumnField, int[]>();
  /**
   * The scope a nested query reads outer columns from; it is set only while subquery runs.
   */
  private Scope current;

  private FieldDescription[] fields;
  /**
   * Select values of each output row; execute appends to it and to sources, so each query gets a
   * fresh executor, as subquery does.
   */
  private final List<Object[]> result = new ArrayList<Object[]>();
  private int position = -1;

  /** A row being evaluated (one row per source), with the rows of its group when grouped. */
  private static final class Scope {
    /**
     * One array per source slot; a null entry means the source has no row here, as for outer-join
     * padding, and its columns read as null.
     */
    final Object[][] row;
    /**
     * Null for an ungrouped row; aggregates refuse to run without it.
     */
    final List<Object[][]> group;

    Scope(Object[][] row, List<Object[][]> group) {
      this.row = row;
      this.group = group;
    }
  }

  LocalQueryExecutor(ConnectionConfig functions, ExecModel model, ParameterList parameters) {
    this.functions = functions;
    this.model = model;
    this.parameters = parameters;
  }

  private static FunctionException error(String message) {
    return new FunctionException("Connection", message);
  }

  public void execute(ReportQuery query, QueryContext context, ResultHandler outer,
      ExecutionModes mode) throws Exception {
    this.outer = outer;
    this.mode = mode;
    // Number of source slots: the table plus one per join, or 0 for a query without a table, as in
    // SELECT 1.
    int count = query.getTable() == null ? 0 : 1 + query.getJoins().size();
    List<Object[][]> rows = new ArrayList<Object[][]>();
    if (query.getTable() == null) {
      // With no table, a single empty row lets the select list be evaluated once.
      rows.add(new Object[0][]);
    } else {
      for (DataRow r : open(query, query.getTable(), JoinType.INNER)) {
        Object[][] row = new Object[count][];
        row[0] = r.getValues();
        rows.add(row);
      }
      for (int j = 0; j < query.getJoins().size(); j++) {
        JoinClause join = query.getJoins().get(j);
        // Joins are applied left to right, each filling slot j + 1 of the rows built so far.
        rows = join(rows, open(query, join.getTable(), join.getJoinType()), j + 1, join, count);
      }
    }
    if (query.getWhere() != null) {
      List<Object[][]> kept = new ArrayList<Object[][]>();
      for (Object[][] row : rows) {
        // WHERE keeps a row only when the condition is TRUE; FALSE and unknown (null) both drop
        // it.
        if (Boolean.TRUE.equals(truth(query.getWhere(), new Scope(row, null)))) {
          kept.add(row);
        }
      }
      rows = kept;
    }
    List<Scope> scopes = group(query, rows, count);
    fields = describe(query.getColumns());
    // In schema mode open fetches no rows, but fields are still described from the cursors'
    // columns before returning with an empty result.
    if (mode == ExecutionModes.SCHEMA_ONLY) {
      return;
    }
    List<Object[]> keys = new ArrayList<Object[]>();
    for (Scope scope : scopes) {
      Object[] values = select(query.getColumns(), scope);
      result.add(values);
      // Sort keys are computed with the values, since ORDER BY may use expressions that are not in
      // the select list and need the row's scope.
      keys.add(sortKeys(query, scope, values));
    }
    // Sorting comes before DISTINCT, so removeIf keeps the first copy of each row in sorted order.
    order(query.getOrderBy(), keys);
    if (query.isDistinct()) {
      Set<List<Object>> seen = new LinkedHashSet<List<Object>>();
      // Normalized values make 1 and 1.0, or 'A' and 'a', count as the same row.
      result.removeIf(values -> !seen.add(normalize(values)));
    }
    // Example: offset 5, limit 10 and 12 rows give from 5 and to min(12, 15) = 12, so 7 rows; an
    // offset of -1 starts at 0, a limit of -1 takes the rest, and an offset past the end gives no
    // rows.
    int from = Math.min(Math.max(query.getOffset(), 0), result.size());
    int to = query.getLimit() < 0 ? result.size() : Math.min(result.size(), from + query.getLimit());
    // The subList is a view of result, so it is copied before result is cleared.
    List<Object[]> page = new ArrayList<Object[]>(result.subList(from, to));
    result.clear();
    result.addAll(page);
  }

  private List<DataRow> open(ParsedStatement query, QualifiedName name, JoinType type)
      throws Exception {
    // Each call adds a slot, so sources must be opened in slot order; in schema mode the columns
    // are recorded but no rows are fetched.
    CursorHandler cursor = model.createCursor(query, name, type);
    sources.add(name);
    sourceFields.add(cursor.getColumns());
    return mode == ExecutionModes.SCHEMA_ONLY ? new ArrayList<DataRow>() : cursor.fetchAll();
  }

  private List<Object[][]> join(List<Object[][]> left, List<DataRow> right, int slot,
      JoinClause join, int count) throws Exception {
    List<Object[][]> joined = new ArrayList<Object[][]>();
    // Marks the right rows that matched any left row, for the RIGHT and FULL passes below.
    boolean[] matched = new boolean[right.size()];
    JoinType type = join.getJoinType();
    for (Object[][] l : left) {
      boolean found = false;
      for (int i = 0; i < right.size(); i++) {
        // A shallow clone gives each combination its own slot array while sharing the per-source
        // value arrays.
        Object[][] row = l.clone();
        row[slot] = right.get(i).getValues();
        // A join without a condition pairs every left row with every right row.
        if (join.getCondition() == null
            || Boolean.TRUE.equals(truth(join.getCondition(), new Scope(row, null)))) {
          joined.add(row);
          found = true;
          matched[i] = true;
        }
      }
      if (!found && (type == JoinType.LEFT || type == JoinType.FULL)) {
        // An unmatched left row keeps its later slots null, so the right columns read as null.
        joined.add(l.clone());
      }
    }
    if (type == JoinType.RIGHT || type == JoinType.FULL) {
      for (int i = 0; i < right.size(); i++) {
        if (!matched[i]) {
          // An unmatched right row gets null for all other slots.
          Object[][] row = new Object[count][];
          row[slot] = right.get(i).getValues();
          joined.add(row);
        }
      }
    }
    return joined;
  }

  private List<Scope> group(ReportQuery query, List<Object[][]> rows, int count) throws Exception {
    List<Scope> scopes = new ArrayList<Scope>();
    // Grouping happens when there is GROUP BY, HAVING or an aggregate in the select list, so
    // SELECT COUNT(*) without GROUP BY forms one group.
    boolean grouped = !query.getGroupBy().isEmpty() || query.getHaving() != null;
    for (Object c : query.getColumns()) {
      grouped |= hasAggregate((Expression) c);
    }
    if (!grouped) {
      for (Object[][] row : rows) {
        scopes.add(new Scope(row, null));
      }
      return scopes;
    }
    Map<List<Object>, List<Object[][]>> groups = new LinkedHashMap<List<Object>, List<Object[][]>>();
    for (Object[][] row : rows) {
      List<Object> key = new ArrayList<Object>();
      for (ColumnExpr c : query.getGroupBy()) {
        key.add(eval(c, new Scope(row, null)));
      }
      // Rows fall into a group by their normalized key; LinkedHashMap keeps groups in the order
      // their first row appeared.
      groups.computeIfAbsent(normalize(key.toArray()), k -> new ArrayList<Object[][]>()).add(row);
    }
    // Without GROUP BY, an aggregate over no rows still yields one row, as COUNT(*) over an empty
    // table does; with GROUP BY, no rows give no groups.
    if (groups.isEmpty() && query.getGroupBy().isEmpty()) {
      groups.put(new ArrayList<Object>(), new ArrayList<Object[][]>());
    }
    for (List<Object[][]> g : groups.values()) {
      // Non-aggregated columns read from the group's first row; an empty group reads from an
      // all-null row.
      Scope scope = new Scope(g.isEmpty() ? new Object[count][] : g.get(0), g);
      if (query.getHaving() == null || Boolean.TRUE.equals(truth(query.getHaving(), scope))) {
        scopes.add(scope);
      }
    }
    return scopes;
  }

  private boolean hasAggregate(Expression e) {
    if (e instanceof FunctionExpr) {
      // A function name registered as an aggregate counts before its arguments are looked at.
      if (functions.getAggregate(((FunctionExpr) e).getName()) != null) {
        return true;
      }
      for (Expression arg : ((FunctionExpr) e).getArguments()) {
        if (hasAggregate(arg)) {
          return true;
        }
      }
    } else if (e instanceof ComparisonOperand) {
      OperandPair pair = ((ComparisonOperand) e).getOperands();
      return hasAggregate(pair.getLeft()) || hasAggregate(pair.getRight());
    } else if (e instanceof ComparisonExpr) {
      return hasAggregate(((ComparisonExpr) e).getLeft()) || hasAggregate(((ComparisonExpr) e).getRight());
    } else if (e instanceof CompoundCriteria) {
      return hasAggregate(((CompoundCriteria) e).getLeft()) || hasAggregate(((CompoundCriteria) e).getRight());
    } else if (e instanceof NotCriteria) {
      return hasAggregate(((NotCriteria) e).getOperand());
    }
    return false;
  }

  /**
   * The sources an AllColumns stands for: all of them, or the one its qualifier names.
   */
  private List<Integer> expand(AllColumns all) throws FunctionException {
    List<Integer> slots = new ArrayList<Integer>();
    for (int s = 0; s < sources.size(); s++) {
      if (all.getTable() == null || names(s, all.getTableName())) {
        slots.add(s);
      }
    }
    if (slots.isEmpty()) {
      // A bare * with no sources, or a qualifier that names no source, fails.
      throw error(all.getTable() == null ? "No tables used." : "Unknown table '" + all.getTableName() + "'.");
    }
    return slots;
  }

  private boolean names(int slot, String qualifier) {
    QualifiedName name = sources.get(slot);
    // The qualifier matches a source's alias or table name, ignoring case.
    return qualifier.equalsIgnoreCase(name.getAlias()) || qualifier.equalsIgnoreCase(name.getName());
  }

  private FieldDescription[] describe(ExpressionList columns) throws Exception {
    List<FieldDescription> described = new ArrayList<FieldDescription>();
    for (Object o : columns) {
      ColumnExpr c = (ColumnExpr) o;
      if (c instanceof AllColumns) {
        for (int s : expand((AllColumns) c)) {
          Collections.addAll(described, sourceFields.get(s));
        }
        continue;
      }
      // Output name: the alias, else the column's name for a plain column, else the expression's
      // text.
      String name = c.getAlias() != null ? c.getAlias()
          : c instanceof ColumnField ? c.getName() : c.getText();
      int[] at = c instanceof ColumnField ? resolve((ColumnField) c) : null;
      if (at != null) {
        // A column taken from a source keeps that source's type, size and flags under the output
        // name.
        FieldDescription f = sourceFields.get(at[0])[at[1]];
        described.add(new FieldDescription(f.getCatalog(), f.getSchema(), f.getTableName(), name,
            f.getDataType(), f.getColumnSize(), f.isNullable(), f.isPrimaryKey(), f.isAutoIncrement()));
      } else {
        // Other expressions are typed BIGINT for COUNT and VARCHAR of size 0 for all else.
        boolean count = c instanceof FunctionExpr && "COUNT".equalsIgnoreCase(c.getName());
        described.add(new FieldDescription(name, count ? Types.BIGINT : Types.VARCHAR, 0));
      }
    }
    return described.toArray(new FieldDescription[0]);
  }

  private Object[] select(ExpressionList columns, Scope scope) throws Exception {
    List<Object> values = new ArrayList<Object>();
    for (Object o : columns) {
      if (o instanceof AllColumns) {
        for (int s : expand((AllColumns) o)) {
          for (int i = 0; i < sourceFields.get(s).length; i++) {
            // A null source row, as from an outer join, gives one null for each of its columns.
            values.add(scope.row[s] == null ? null : scope.row[s][i]);
          }
        }
      } else {
        values.add(eval((Expression) o, scope));
      }
    }
    return values.toArray();
  }

  /**
   * The ORDER BY values of a row: a column position, a select alias, or an expression.
   */
  private Object[] sortKeys(ReportQuery query, Scope scope, Object[] values) throws Exception {
    Object[] keys = new Object[query.getOrderBy().size()];
    for (int k = 0; k < keys.length; k++) {
      Expression e = query.getOrderBy().get(k).getExpression();
      ColumnValue literal = e instanceof BoundValue ? e.getValue() : null;
      int alias = e instanceof ColumnField && ((ColumnField) e).getTable() == null
          ? aliasIndex(query.getColumns(), ((ColumnField) e).getName()) : -1;
      if (literal != null && literal.getType() == DataType.NUMBER) {
        // A number picks a select value by 1-based position, so ORDER BY 2 sorts by the second
        // value; positions count the columns * expands to.
        int n = Integer.parseInt(literal.getString("0"));
        if (n < 1 || n > values.length) {
          throw error("Unknown column '" + n + "' in 'order clause'.");
        }
        keys[k] = values[n - 1];
      } else {
        // An unqualified name that matches a select alias uses that value; anything else is
        // evaluated in the row's scope.
        keys[k] = alias >= 0 ? values[alias] : eval(e, scope);
      }
    }
    return keys;
  }

  private static int aliasIndex(ExpressionList columns, String name) {
    for (int i = 0; i < columns.size(); i++) {
      if (name.equalsIgnoreCase(((ColumnExpr) columns.get(i)).getAlias())) {
        return i;
      }
    }
    return -1;
  }

  private void order(ExpressionList<SortOrderItem> orderBy, List<Object[]> keys) {
    if (orderBy.isEmpty()) {
      return;
    }
    // An index list is sorted instead of result so each row stays paired with its keys; List.sort
    // is stable, so ties keep their order.
    List<Integer> index = new ArrayList<Integer>();
    for (int i = 0; i < result.size(); i++) {
      index.add(i);
    }
    index.sort((a, b) -> {
      for (int k = 0; k < orderBy.size(); k++) {
        SortOrderItem item = orderBy.get(k);
        Object x = keys.get(a)[k];
        Object y = keys.get(b)[k];
        int c;
        if (x == null || y == null) {
          // Explicit NULLS FIRST or LAST wins; else nulls come first for ASC and last for DESC.
          // With x null and nulls first, c is -1 and x sorts ahead.
          boolean nullsFirst = item.hasNullsOrder() ? item.isNullsFirst() : item.getOrder() == SortOrder.Asc;
          c = x == y ? 0 : (x == null) == nullsFirst ? -1 : 1;
        } else {
          // DESC reverses only the comparison of two non-null values.
          c = compare(x, y) * (item.getOrder() == SortOrder.Desc ? -1 : 1);
        }
        if (c != 0) {
          return c;
        }
      }
      return 0;
    });
    List<Object[]> sorted = new ArrayList<Object[]>();
    for (int i : index) {
      sorted.add(result.get(i));
    }
    result.clear();
    result.addAll(sorted);
  }

  // ------------------------------------------------------------------ evaluation

  private Object eval(Expression e, Scope scope) throws Exception {
    if (e == null) {
      return null;
    }
    if (e instanceof BoundValue) {
      BoundValue v = (BoundValue) e;
      return v.isParameter() ? parameter(v) : literal(v.getValue());
    }
    if (e instanceof LiteralOperand || e instanceof FieldRef) {
      // These wrappers evaluate the value expression they carry.
      return eval(((ColumnExpr) e).getValueExpression(), scope);
    }
    if (e instanceof ColumnField) {
      return column((ColumnField) e, scope);
    }
    if (e instanceof FunctionExpr) {
      return function((FunctionExpr) e, scope);
    }
    if (e instanceof ComparisonOperand) {
      OperandPair pair = ((ComparisonOperand) e).getOperands();
      // A missing left operand marks unary minus, which negates the right value.
      return arithmetic(pair.getOperator(), eval(pair.getLeft(), scope), eval(pair.getRight(), scope),
          pair.getLeft() == null);
    }
    if (e instanceof SubqueryValue) {
      List<Object[]> rows = subquery(((SubqueryValue) e).getQuery(), scope);
      // A scalar subquery gives the first column of its first row, or null when it has no rows;
      // further rows are ignored.
      return rows.isEmpty() ? null : rows.get(0)[0];
    }
    if (e instanceof Criteria) {
      return truth((Criteria) e, scope);
    }
    throw error("The expression " + e.getText() + " cannot be evaluated.");
  }

  private Object parameter(BoundValue v) throws FunctionException {
    String name = v.getParameterName();
    // Names starting with @ fail as system variables; other names must have a value in the
    // parameter list.
    Parameter p = name.startsWith("@") || parameters == null ? null : parameters.find(name);
    if (p == null) {
      throw error(name.startsWith("@") ? "Unknown system variable '" + name.substring(1) + "'."
          : "The parameter '@" + name + "' has no value.");
    }
    return p.getValue();
  }

  private static Object literal(ColumnValue v) {
    switch (v.getType()) {
      case NULL:
        return null;
      case NUMBER:
        // Numbers become BigDecimal, and booleans become 1 or 0, so both take part in arithmetic
        // and numeric comparison.
        return new BigDecimal(v.getString("0"));
      case BOOLEAN:
        return "TRUE".equalsIgnoreCase(v.getString("")) ? BigDecimal.ONE : BigDecimal.ZERO;
      default:
        return v.getString(null);
    }
  }

  private int[] resolve(ColumnField c) throws FunctionException {
    if (resolved.containsKey(c)) {
      return resolved.get(c);
    }
    int[] at = null;
    for (int s = 0; s < sources.size(); s++) {
      // A qualified column is searched only in sources that the qualifier's alias names.
      if (c.getTableName() != null && !names(s, c.getTable().getAlias())) {
        continue;
      }
      FieldDescription[] f = sourceFields.get(s);
      for (int i = 0; i < f.length; i++) {
        // Names match ignoring case across every eligible source; a second match fails, as for an
        // unqualified id present in two joined tables.
        if (f[i].getName().equalsIgnoreCase(c.getName())) {
          if (at != null) {
            throw error("Column '" + c.getName() + "' is ambiguous.");
          }
          at = new int[] { s, i };
        }
      }
    }
    if (at != null) {
      resolved.put(c, at);
    }
    return at;
  }

  private Object column(ColumnField c, Scope scope) throws Exception {
    int[] at = resolve(c);
    if (at != null) {
      return scope.row[at[0]] == null ? null : scope.row[at[0]][at[1]];
    }
    if (outer != null) {
      // A column none of the sources has is read from the enclosing query's current row, which is
      // what lets a nested query refer to outer columns.
      return outer.getColumnValue(c);
    }
    throw error("Unknown column '" + c.getFullName() + "'.");
  }

  /**
   * A nested query asks this one for a column of its current row.
   */
  @Override
  public Object getColumnValue(ColumnField column) throws Exception {
    // current is set by subquery for the time the nested executor runs.
    return column(column, current);
  }

  private List<Object[]> subquery(ReportQuery query, Scope scope) throws Exception {
    LocalQueryExecutor nested = new LocalQueryExecutor(functions, model, parameters);
    // current is saved and restored in finally, so subqueries nested within subqueries each see
    // their own row, even when one fails.
    Scope saved = current;
    current = scope;
    try {
      nested.execute(query, new QueryContext(query), this, ExecutionModes.FETCH_ROWS);
    } finally {
      current = saved;
    }
    return nested.result;
  }

  private Object function(FunctionExpr f, Scope scope) throws Exception {
    ExpressionList<Expression> args = f.getArguments();
    if (f.getName().equalsIgnoreCase("CASE")) {
      // CASE arguments are the operand (null for a searched CASE), then WHEN and THEN pairs, then
      // an optional ELSE. For [x, 1, 'a', 'b'] the pair (1, 'a') is tried, the loop stops at i =
      // 3, and 'b' is the ELSE.
      Object operand = args.get(0) == null ? null : eval(args.get(0), scope);
      int i = 1;
      for (; i + 1 < args.size(); i += 2) {
        boolean hit = args.get(0) == null ? Boolean.TRUE.equals(eval(args.get(i), scope))
            : Integer.valueOf(0).equals(compareNullable(operand, eval(args.get(i), scope)));
        if (hit) {
          return eval(args.get(i + 1), scope);
        }
      }
      return i < args.size() ? eval(args.get(i), scope) : null;
    }
    Function aggregate = functions.getAggregate(f.getName());
    if (aggregate != null) {
      if (scope.group == null) {
        // An aggregate outside a grouped scope, such as in WHERE, fails.
        throw error("Invalid use of group function " + f.getName() + ".");
      }
      Expression arg = args.isEmpty() ? null : args.get(0);
      // DISTINCT reaches here as a function named DISTINCT that wraps the real argument.
      boolean distinct = arg instanceof FunctionExpr && ((FunctionExpr) arg).getName().equalsIgnoreCase("DISTINCT");
      if (distinct) {
        arg = ((FunctionExpr) arg).getArguments().get(0);
      }
      List<String> values = new ArrayList<String>();
      Set<List<Object>> seen = new LinkedHashSet<List<Object>>();
      for (Object[][] row : scope.group) {
        // With no argument or *, each row gives the placeholder "*", so every row counts; a null
        // argument value is skipped.
        Object v = arg == null || arg instanceof AllColumns ? "*" : eval(arg, new Scope(row, null));
        // DISTINCT uses normalized values, so 1 and 1.00 count once.
        if (v != null && (!distinct || seen.add(normalize(new Object[] { v })))) {
          values.add(text(v));
        }
      }
      String value = aggregate.evaluate(values.toArray(new String[0]), new String[0]);
      // The aggregate's text result becomes a BigDecimal when it parses as a number and stays text
      // otherwise.
      return value == null ? null : number(value) != null ? number(value) : value;
    }
    Function scalar = functions.getFunction(f.getName());
    if (scalar == null) {
      throw error("The function '" + f.getName() + "' is not supported.");
    }
    String[] params = new String[args.size()];
    for (int i = 0; i < params.length; i++) {
      // Scalar functions receive their arguments as text.
      params[i] = text(eval(args.get(i), scope));
    }
    return scalar.evaluate(new String[0], params);
  }

  private static Object arithmetic(String op, Object left, Object right, boolean unary)
      throws FunctionException {
    BigDecimal r = toNumber(right);
    if (unary) {
      return r == null ? null : r.negate();
    }
    BigDecimal l = toNumber(left);
    // A null operand makes the result null.
    if (l == null || r == null) {
      return null;
    }
    switch (op) {
      case "+":
        return l.add(r);
      case "-":
        return l.subtract(r);
      case "*":
        return l.multiply(r);
      default:
        // Division by zero gives null for /, DIV and the remainder alike, not an error.
        if (r.signum() == 0) {
          return null;
        }
        if (op.equals("/")) {
          // Divides to 16 significant digits and strips trailing zeros: 10 / 4 gives 2.5, 1 / 3
          // gives 0.3333333333333333.
          return l.divide(r, MathContext.DECIMAL64).stripTrailingZeros();
        }
        if (op.equals("DIV")) {
          // DIV truncates toward zero: -7 DIV 2 gives -3.
          return l.divide(r, 0, RoundingMode.DOWN);
        }
        // Any other operator is taken as the remainder, whose sign follows the left value: -7 % 2
        // gives -1.
        return l.remainder(r);
    }
  }

  private static BigDecimal toNumber(Object v) throws FunctionException {
    if (v == null) {
      return null;
    }
    BigDecimal n = number(v);
    if (n == null) {
      // Text that is not a number fails in arithmetic instead of giving null.
      throw error("The value '" + v + "' is not a number.");
    }
    return n;
  }

  private static BigDecimal number(Object v) {
    if (v instanceof BigDecimal) {
      return (BigDecimal) v;
    }
    if (v instanceof Number) {
      return new BigDecimal(v.toString());
    }
    if (v instanceof Boolean) {
      return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    try {
      // Other values are parsed from trimmed text: " 42 " gives 42, "abc" gives null.
      return new BigDecimal(v.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static String text(Object v) {
    if (v instanceof BigDecimal) {
      // toPlainString avoids exponent form, so 1E+3 is written as 1000.
      return ((BigDecimal) v).toPlainString();
    }
    if (v instanceof Boolean) {
      // Booleans become 1 and 0, as literal booleans do.
      return (Boolean) v ? "1" : "0";
    }
    return ValueConverter.DEFAULT.format(v);
  }

  /**
   * Orders two values: as numbers when both are numbers, else as text ignoring case.
   */
  static int compare(Object a, Object b) {
    BigDecimal x = number(a);
    BigDecimal y = number(b);
    if (x != null && y != null) {
      return x.compareTo(y);
    }
    // Two numeric texts compare as numbers, so "9" sorts before "10"; a number against text
    // compares as text.
    return String.CASE_INSENSITIVE_ORDER.compare(text(a), text(b));
  }

  private static Integer compareNullable(Object a, Object b) {
    // Any null makes the comparison unknown, so = or < with NULL is neither true nor false.
    return a == null || b == null ? null : compare(a, b);
  }

  private static List<Object> normalize(Object[] values) {
    List<Object> key = new ArrayList<Object>();
    for (Object v : values) {
      BigDecimal n = v == null ? null : number(v);
      // Numbers are stripped of trailing zeros, since BigDecimal equality counts scale, and text
      // is lower-cased, so the keys agree with compare.
      key.add(v == null ? null : n != null ? n.stripTrailingZeros() : text(v).toLowerCase());
    }
    return key;
  }

  private Boolean truth(Criteria c, Scope scope) throws Exception {
    if (c instanceof CompoundCriteria) {
      CompoundCriteria cc = (CompoundCriteria) c;
      Boolean l = truth((Criteria) cc.getLeft(), scope);
      boolean and = cc.getOperator() == LogicalOperator.And;
      // FALSE decides an AND and TRUE decides an OR without evaluating the right side.
      if (l != null && l != and) {
        return l;
      }
      Boolean r = truth((Criteria) cc.getRight(), scope);
      // With the left unknown, a deciding right value wins and anything else stays unknown: NULL
      // AND FALSE gives FALSE, NULL AND TRUE gives null.
      return l == null ? (r != null && r != and ? r : null) : r;
    }
    if (c instanceof NotCriteria) {
      Boolean v = truth((Criteria) ((NotCriteria) c).getOperand(), scope);
      // NOT leaves unknown as unknown.
      return v == null ? null : !v;
    }
    if (c instanceof NestedQueryCriteria) {
      // True when the nested query gives at least one row.
      return !subquery(((NestedQueryCriteria) c).getInExpression().getQuery(), scope).isEmpty();
    }
    ComparisonExpr e = (ComparisonExpr) c;
    Object left = eval(e.getLeft(), scope);
    switch (e.getOperator()) {
      case IS:
        // IS and IS NOT test only the left value for null; the right operand is not evaluated.
        return left == null;
      case IS_NOT:
        return left != null;
      case LIKE:
        Object pattern = eval(e.getRight(), scope);
        if (left == null || pattern == null) {
          return null;
        }
        return StringUtil.matches(likePattern(text(pattern), e.getEscape(), scope), text(left));
      case IN:
      case NOT_IN:
        // NOT IN negates only a known answer; unknown stays unknown.
        Boolean in = in(left, values(e.getRight(), scope));
        if (in == null || e.getOperator() == ComparisonOperator.IN) {
          return in;
        }
        return !in;
      default:
    }
    // ALL starts TRUE and is decided by the first FALSE; other qualifiers start FALSE and are
    // decided by the first TRUE. An unknown comparison leaves the answer unknown unless a later
    // value decides it; an empty list gives TRUE for ALL and FALSE otherwise.
    if (e.getQualifier() != null) {
      boolean all = e.getQualifier().equals("ALL");
      Boolean answer = all;
      for (Object v : values(e.getRight(), scope)) {
        Boolean b = holds(e.getOperator(), compareNullable(left, v));
        if (b == null) {
          answer = answer == all ? null : answer;
        } else if (b != all) {
          return b;
        }
      }
      return answer;
    }
    return holds(e.getOperator(), compareNullable(left, eval(e.getRight(), scope)));
  }

  private static Boolean holds(ComparisonOperator op, Integer c) {
    if (c == null) {
      return null;
    }
    switch (op) {
      case EQUAL:
        return c == 0;
      case NOT_EQUAL:
        return c != 0;
      case LESS:
        return c < 0;
      case LESS_EQUAL:
        return c <= 0;
      case GREATER:
        return c > 0;
      default:
        // The default covers GREATER_EQUAL and any other operator.
        return c >= 0;
    }
  }

  private List<Object> values(Expression right, Scope scope) throws Exception {
    List<Object> values = new ArrayList<Object>();
    // The right side is an explicit list, the first column of each subquery row, or a single
    // value.
    if (right instanceof ValueList) {
      for (Expression v : ((ValueList) right).getValues()) {
        values.add(eval(v, scope));
      }
    } else if (right instanceof SubqueryValue) {
      for (Object[] row : subquery(((SubqueryValue) right).getQuery(), scope)) {
        values.add(row[0]);
      }
    } else {
      values.add(eval(right, scope));
    }
    return values;
  }

  private static Boolean in(Object left, List<Object> values) {
    if (left == null) {
      return null;
    }
    boolean unknown = false;
    for (Object v : values) {
      if (v == null) {
        unknown = true;
      } else if (compare(left, v) == 0) {
        return true;
      }
    }
    // A match gives true; no match with a null in the list gives unknown, so 3 IN (1, NULL) is
    // null; otherwise false.
    return unknown ? null : false;
  }

  /**
   * The LIKE pattern with its ESCAPE character turned into the backslash StringUtil.matches
   * takes.
   */
  private String likePattern(String pattern, Expression escape, Scope scope) throws Exception {
    String e = escape == null ? null : text(eval(escape, scope));
    // With no escape character, or with the backslash itself, the pattern is passed on unchanged.
    if (e == null || e.isEmpty() || e.equals("\\")) {
      return pattern;
    }
    StringBuilder p = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // Only the first character of the escape text counts. With escape '!', "50!%" becomes
      // "50\%", and literal backslashes are doubled so they stay literal.
      if (c == e.charAt(0) && i + 1 < pattern.length()) {
        p.append('\\').append(pattern.charAt(++i));
      } else {
        p.append(c == '\\' ? "\\\\" : String.valueOf(c));
      }
    }
    return p.toString();
  }

  // ------------------------------------------------------------------ rows of the result

  @Override
  public FieldDescription[] getFields() {
    // Null until execute has described the columns.
    return fields;
  }

  @Override
  public boolean next() {
    return ++position < result.size();
  }

  @Override
  public Object getValue(int i) {
    // Values are in select order, with * expanded to every column of its sources.
    return result.get(position)[i];
  }
}
