package RalviVio;

/**
 * A result set built from the metadata of a backend connection, with its columns.
 */
public abstract class BaseResultSet {
  protected final BackendConnection metadata;
  protected final ColumnInfo[] valueType;

  protected BaseResultSet(BackendConnection metadata, ColumnInfo[] columns) {
    this.metadata = metadata;
    this.valueType = columns;
  }

  public abstract ResultRows getRows() throws Exception;

  /**
   * Forgets the rows built, so that the next getRows reads the metadata again.
   */
  public abstract void reset() throws Exception;
}
