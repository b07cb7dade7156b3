package RalviVio;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The type names of the program (string, int, long, bool, double, decimal, datetime, date, time,
 * binary) and the java.sql.Types codes and Java classes they stand for.
 */
public final class JdbcTypes {
  private static final String[][] NAMES = {
    { "string", "java.lang.String" }, { "int", "java.lang.Integer" }, { "long", "java.lang.Long" },
    { "bool", "java.lang.Boolean" }, { "double", "java.lang.Double" },
    { "decimal", "java.math.BigDecimal" }, { "datetime", "java.sql.Timestamp" },
    { "date", "java.sql.Date" }, { "time", "java.sql.Time" }, { "binary", "[B" } };

  private JdbcTypes() {
  }

  /**
   * The java.sql.Types code of a type name of the program or of a java.sql.Types name.
   */
  public static int getTypeCode(String typeName) {
    switch (typeName.toLowerCase()) {
      case "string": return Types.VARCHAR;
      case "int": return Types.INTEGER;
      case "long": return Types.BIGINT;
      case "bool": return Types.BOOLEAN;
      case "datetime": return Types.TIMESTAMP;
      default:
        try {
          return JDBCType.valueOf(typeName.toUpperCase()).getVendorTypeNumber();
        } catch (IllegalArgumentException e) {
          throw new FunctionException("Type", "The data type " + typeName + " is not known.");
        }
    }
  }

  /**
   * The type name of the program for a java.sql.Types code.
   */
  public static String getTypeName(int type) {
    switch (type) {
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
      case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
        return "string";
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "int";
      case Types.BIGINT: return "long";
      case Types.BIT: case Types.BOOLEAN: return "bool";
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return "double";
      case Types.DECIMAL: case Types.NUMERIC: return "decimal";
      case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "datetime";
      case Types.DATE: return "date";
      case Types.TIME: case Types.TIME_WITH_TIMEZONE: return "time";
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
        return "binary";
      default:
        throw new FunctionException("Type", "The data type " + type + " is not known.");
    }
  }

  /**
   * The name of the Java class a value of the java.sql.Types code is read as.
   */
  public static String getClassName(int type) {
    String name = getTypeName(type);
    for (String[] n : NAMES) {
      if (n[0].equals(name)) {
        return n[1];
      }
    }
    return "java.lang.Object";
  }
}
