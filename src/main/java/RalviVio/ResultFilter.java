/*
 * Applies a condition to rows with three-valued logic: test gives TRUE, FALSE or null for unknown,
 * and accepts keeps a row only on TRUE. filter turns bare names into one-column rows first, and
 * filterRows tests rows as they are.
 */
package RalviVio;

import java.util.Vector;

/**
 * Filters the rows of a SHOW by its LIKE pattern or WHERE condition. A LIKE applies to the
 * column the SHOW lists by; in a WHERE, a column the row does not hold stands for that column.
 */
public final class ResultFilter {
  private ResultFilter() {
  }

  /**
   * Each name is stored under the column name "", so a comparison with no left side, or a column
   * the row lacks, falls back to the name itself.
   */
  public static void filter(String[] names, Criteria criteria, Vector out) {
    for (String name : names) {
      ResultRow row = new MapResultRow();
      row.setValue("", name);
      if (accepts(criteria, row, "")) {
        out.add(name);
      }
    }
  }

  public static void filterRows(ResultRow[] rows, String column, Criteria criteria, Vector out) {
    for (ResultRow row : rows) {
      if (accepts(criteria, row, column)) {
        out.add(row);
      }
    }
  }

  public static boolean accepts(Criteria criteria, ResultRow row, String column) {
    // A null condition keeps every row; an unknown result drops the row, just as FALSE does.
    return criteria == null || Boolean.TRUE.equals(test(criteria, row, column));
  }

  private static Boolean test(Expression c, ResultRow row, String column) {
    if (c instanceof CompoundCriteria) {
      Boolean l = test(((CompoundCriteria) c).getLeft(), row, column);
      Boolean r = test(((CompoundCriteria) c).getRight(), row, column);
      if (((CompoundCriteria) c).getOperator() == LogicalOperator.And) {
        // For AND, FALSE wins over unknown: null AND false gives FALSE, while null AND true gives
        // null.
        return Boolean.FALSE.equals(l) || Boolean.FALSE.equals(r) ? Boolean.FALSE : l == null || r == null ? null : true;
      }
      // For OR, TRUE wins: null OR true gives TRUE, while null OR false gives null.
      return Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r) ? Boolean.TRUE : l == null || r == null ? null : false;
    }
    if (c instanceof NotCriteria) {
      Boolean v = test(((NotCriteria) c).getOperand(), row, column);
      return v == null ? null : !v;
    }
    if (!(c instanceof ComparisonExpr)) {
      throw new ApiException("Connection", "The condition " + c.getText() + " cannot filter a SHOW.");
    }
    ComparisonExpr e = (ComparisonExpr) c;
    // A comparison with no left side, such as a bare LIKE pattern, tests the column the SHOW lists
    // by.
    Object left = e.getLeft() == null ? row.get(column) : value(e.getLeft(), row, column);
    if (e.getOperator() == ComparisonOperator.IS || e.getOperator() == ComparisonOperator.IS_NOT) {
      // IS and IS NOT look only at whether the left value is null; the right side is never read.
      return (left == null) == (e.getOperator() == ComparisonOperator.IS);
    }
    if (e.getRight() instanceof ValueList) {
      boolean in = false;
      for (Expression v : ((ValueList) e.getRight()).getValues()) {
        Object value = value(v, row, column);
        in |= left != null && value != null && LocalQueryExecutor.compare(left, value) == 0;
      }
      // A null left value makes IN and NOT IN unknown; null entries in the list never match.
      return left == null ? null : in == (e.getOperator() == ComparisonOperator.IN);
    }
    Object right = value(e.getRight(), row, column);
    if (left == null || right == null) {
      return null;
    }
    if (e.getOperator() == ComparisonOperator.LIKE) {
      // The right value is the pattern and the left value is the text matched against it.
      return StringUtil.matches(right.toString(), left.toString());
    }
    int cmp = LocalQueryExecutor.compare(left, right);
    switch (e.getOperator()) {
      case EQUAL: return cmp == 0;
      case NOT_EQUAL: return cmp != 0;
      case LESS: return cmp < 0;
      case LESS_EQUAL: return cmp <= 0;
      case GREATER: return cmp > 0;
      default: return cmp >= 0;
    }
  }

  private static Object value(Expression e, ResultRow row, String column) {
    if (e instanceof ColumnField) {
      Object v = row.get(((ColumnField) e).getName());
      // A column the row lacks stands for the listing column: with Name missing and the listing
      // column holding "Orders", this yields "Orders".
      return v != null || row.get(column) == null ? v : row.get(column);
    }
    // Only literal values can filter; bound parameters fall through to the exception.
    if (e instanceof BoundValue && !((BoundValue) e).isParameter()) {
      return e.getValue().getValue();
    }
    throw new ApiException("Connection", "The value " + e.getText() + " cannot filter a SHOW.");
  }
}
