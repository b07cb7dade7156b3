package RalviVio;

/**
 * Receives the parts of a JSON document as it is read: each key of an object as it starts and
 * ends, the values (as written, strings with their quotes), and the positions of array items.
 */
public interface JsonHandler {
  void onKeyStart(String key);

  void onKeyEnd(String key);

  void onValue(String value);

  /** The name of a key, before its value. */
  void onName(String key);

  /** An item of the array of the key starts. */
  void onArrayIndex(int index, String key);

  /** Text between values that is not JSON, in a parser that is not strict. */
  void onRawText(String text);

  void onProperty(String property, String value);

  void onColumnReference(String tableName, int columnIndex, String targetCollection);
}
