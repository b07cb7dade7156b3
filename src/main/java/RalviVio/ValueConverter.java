package RalviVio;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns values into the text a client receives: dates as yyyy-MM-dd HH:mm:ss, other values as
 * their string.
 */
public class ValueConverter {
  public static final ValueConverter DEFAULT = new ValueConverter();

  public String format(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Date) {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
    }
    return value.toString();
  }
}
