package RalviVio;

/**
 * A constant value with its kind.
 */
public class ColumnValue {
  private final DataType type;
  private final Object value;

  public ColumnValue(DataType type, Object value) {
    this.type = value == null ? DataType.NULL : type;
    this.value = value;
  }

  public DataType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  /**
   * The value as text, or defaultValue when it is null.
   */
  public String getString(String defaultValue) {
    return value == null ? defaultValue : value.toString();
  }
}
