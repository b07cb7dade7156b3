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

  /**
   * The value of the i-th field as the java.sql.Types code asks: a DateParser for TIMESTAMP, an
   * Integer for INTEGER, a String for VARCHAR; others as they are read.
   *
   * @throws ValueConversionException when the value is not of the type
   */
  default Object getValue(int i, int type) throws Exception {
    Object v = getValue(i);
    if (v == null) {
      return null;
    }
    try {
      return convert(v, type);
    } catch (RuntimeException e) {
      throw new ValueConversionException("The value '" + v + "' cannot be read as type " + type + ".");
    }
  }

  private static Object convert(Object v, int type) {
    switch (type) {
      case java.sql.Types.TIMESTAMP:
        return v instanceof java.util.Date ? new DateParser((java.util.Date) v) : DateParser.parse(v.toString());
      case java.sql.Types.INTEGER:
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
      case java.sql.Types.VARCHAR:
        return v.toString();
      default:
        return v;
    }
  }

  default int getUpdateCount() {
    return -1;
  }

  default void close() throws Exception {
  }
}
