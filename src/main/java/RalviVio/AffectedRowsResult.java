package RalviVio;

/**
 * The result of a statement that changed rows: no rows, only how many were changed.
 */
public class AffectedRowsResult implements ResultRows {
  private final int count;

  public AffectedRowsResult(int count) {
    this.count = count;
  }

  @Override
  public FieldDescription[] getFields() {
    return new FieldDescription[0];
  }

  @Override
  public boolean next() {
    return false;
  }

  @Override
  public Object getValue(int i) {
    throw new ApiException("The statement gave no rows.");
  }

  @Override
  public int getUpdateCount() {
    return count;
  }
}
