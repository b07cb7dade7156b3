package RalviVio;

/**
 * JOIN table [alias] ON condition; a table listed after a comma is an INNER join without a
 * condition, whose condition stands in the WHERE clause.
 */
public class JoinClause {
  private final QualifiedName table;
  private final JoinType joinType;
  private final Criteria condition;

  public JoinClause(QualifiedName table, JoinType joinType, Criteria condition) {
    this.table = table;
    this.joinType = joinType;
    this.condition = condition;
  }

  public QualifiedName getTable() {
    return table;
  }

  public String getTableName() {
    return table.getName();
  }

  public JoinType getJoinType() {
    return joinType;
  }

  public Criteria getCondition() {
    return condition;
  }
}
