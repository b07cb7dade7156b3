package RalviVio;

/**
 * A statement handed down a chain of connections to be run.
 */
public class ResultNode {
  private final SqlStatement sql;
  private final int kind;

  public ResultNode(SqlStatement sql, int kind) {
    this.sql = sql;
    this.kind = kind;
  }

  public SqlStatement getSql() {
    return sql;
  }
}
