package RalviVio;

/**
 * A constant (a string, number, date, TRUE/FALSE or NULL) or a parameter: @name, or the n-th ?
 * marker, which is named "n".
 */
public class BoundValue extends Expression {
  private final String parameterName;
  private final ColumnValue value;

  /**
   * A parameter reference, "@name".
   */
  public BoundValue(String reference) {
    this.parameterName = reference.startsWith("@") ? reference.substring(1) : reference;
    this.value = null;
  }

  public BoundValue(DataType type, String value) {
    this(new ColumnValue(type, value));
  }

  public BoundValue(ColumnValue value) {
    this.parameterName = null;
    this.value = value;
  }

  public boolean isParameter() {
    return parameterName != null;
  }

  public String getParameterName() {
    return parameterName;
  }

  @Override
  public ColumnValue getValue() {
    return value;
  }

  /**
   * The SQL text: @name, NULL, a number, TRUE/FALSE, or a quoted string.
   */
  public String getLiteral() {
    if (parameterName != null) {
      return "@" + parameterName;
    }
    switch (value.getType()) {
      case NULL:
        return "NULL";
      case NUMBER:
      case BOOLEAN:
        return value.getString("");
      default:
        return SqlEscaper.escape(value.getString(""));
    }
  }
}
