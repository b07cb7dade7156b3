package RalviVio;

/**
 * Names of the functions the program itself puts into queries.
 */
public final class FunctionIds {
  /** UPDATE_VALUE(expression): the new value of a column, selected before a row is updated. */
  public static final String UPDATE_VALUE = "UPDATE_VALUE";

  private FunctionIds() {
  }
}
