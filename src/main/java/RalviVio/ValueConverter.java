package RalviVio;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns values into the text a client receives (dates as yyyy-MM-dd HH:mm:ss, other values as
 * their string), and text back into values.
 */
public class ValueConverter {
  public static final ValueConverter DEFAULT = new ValueConverter();

  public String format(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof DateParser) {
      value = ((DateParser) value).toDate();
    }
    if (value instanceof Date) {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
    }
    return value.toString();
  }

  /**
   * The value of a text as the type named (JdbcTypes: string, int, long, bool, double, decimal,
   * datetime, date, time) gives it; other types keep the text.
   */
  public Object parse(String text, int type, String typeName) {
    if (text == null) {
      return null;
    }
    switch (typeName) {
      case "int": return Integer.valueOf(text.trim());
      case "long": return Long.valueOf(text.trim());
      case "bool": return StringUtil.toBoolean(text, false);
      case "double": return Double.valueOf(text.trim());
      case "decimal": return new BigDecimal(text.trim());
      case "datetime": case "date": return DateParser.parse(text).toDate();
      case "time": return java.sql.Time.valueOf(text.trim());
      default: return text;
    }
  }
}
