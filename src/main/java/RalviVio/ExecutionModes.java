package RalviVio;

/**
 * How a query runs: for its rows (code 0), or only for the description of its columns (code 1).
 */
public enum ExecutionModes {
  FETCH_ROWS, SCHEMA_ONLY;

  public static ExecutionModes fromCode(int code) {
    return code == 1 ? SCHEMA_ONLY : FETCH_ROWS;
  }
}
