package RalviVio;

/**
 * The rows a statement gives, read forward one at a time; a statement that changes data gives no
 * rows and its update count.
 */
public interface ResultRows {
  FieldDescription[] getFields() throws Exception;

  boolean next() throws Exception;

  /**
   * The value of the i-th field (from 0) of the current row.
   */
  Object getValue(int i) throws Exception;

  default int getUpdateCount() {
    return -1;
  }

  default void close() throws Exception {
  }
}
