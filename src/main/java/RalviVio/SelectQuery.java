package RalviVio;

public class SelectQuery extends ReportQuery {
  public SelectQuery(QualifiedName table) {
    super(table);
  }

  /**
   * A query built by the program: the first source is the table, the others its joins; the key
   * expressions order the rows. The local engine reads rows without locks or hints, so into,
   * forUpdate and hints are not kept.
   */
  public SelectQuery(ExpressionList columns, QualifiedName into, ExpressionList<JoinClause> sources,
      ExpressionList<ColumnExpr> groupBy, Criteria having, boolean distinct,
      ExpressionList<ColumnExpr> keys, Criteria where, boolean nested, Integer limit,
      Integer offset, boolean forUpdate, ExpressionList<String> hints) {
    super(sources.get(0).getTable());
    this.columns = columns;
    this.joins.addAll(sources.subList(1, sources.size()));
    if (groupBy != null) {
      this.groupBy = groupBy;
    }
    this.having = having;
    this.distinct = distinct;
    for (ColumnExpr key : keys) {
      this.orderBy.add(new SortOrderItem(key, SortOrder.Asc, null));
    }
    this.where = where;
    this.nested = nested;
    this.limit = limit == null ? -1 : limit;
    this.offset = offset == null ? -1 : offset;
  }
}
