package RalviVio;

/**
 * The kinds of constant values in SQL text.
 */
public enum DataType {
  NULL, STRING, NUMBER, BOOLEAN, DATETIME
}
