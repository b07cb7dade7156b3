package RalviVio;

/**
 * Holds a value together with its validity.
 */
interface ValueHolder {
  /**
   * Returns the value.
   */
  public Object getValue();

  /**
   * Indicates if the value is valid.
   */
  public boolean isValid();
}
