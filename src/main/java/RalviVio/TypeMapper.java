package RalviVio;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.JDBCType;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Between java.sql.Types and the MySQL column types (type codes, type names, the binary form of
 * values in prepared statements); an instance gives the column types a database's DDL takes.
 */
public class TypeMapper {
  /**
   * @param hasQuote   whether DDL names are quoted
   * @param ignoreCase whether the database ignores the case of names; the base DDL types
   *                   depend on neither
   */
  public TypeMapper(boolean hasQuote, boolean ignoreCase) {
  }

  /**
   * The DDL type of a column of the type named (a java.sql.Types name or "string", "int", ...),
   * its length and scale: {type, length, scale}, the parts the database takes.
   */
  protected String[] getDdlTypes(String typeInfo, String length, String scale, boolean isQuoted)
      throws Exception {
    int type = JdbcTypes.getTypeCode(typeInfo);
    String name = type == Types.VARCHAR || type == Types.CHAR ? "VARCHAR" : JDBCType.valueOf(type).getName();
    return new String[] { name, length == null ? "" : length, scale == null ? "" : scale };
  }

  public static int toMysqlType(int sqlType) {
    switch (sqlType) {
      case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: return 1;
      case Types.SMALLINT: return 2;
      case Types.INTEGER: return 3;
      case Types.BIGINT: return 8;
      case Types.REAL: return 4;
      case Types.FLOAT: case Types.DOUBLE: return 5;
      case Types.DECIMAL: case Types.NUMERIC: return 246;
      case Types.DATE: return 10;
      case Types.TIME: return 11;
      case Types.TIMESTAMP: return 12;
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return 252;
      case Types.CHAR: return 254;
      default: return 253;
    }
  }

  /**
   * The MySQL name of a java.sql.Types type, with its length when asked: varchar(40), int(11).
   */
  public static String getTypeName(int sqlType, int length, boolean withLength) {
    String name;
    switch (toMysqlType(sqlType)) {
      case 1: name = "tinyint"; break;
      case 2: name = "smallint"; break;
      case 3: name = "int"; break;
      case 8: name = "bigint"; break;
      case 4: name = "float"; break;
      case 5: name = "double"; break;
      case 246: name = "decimal"; break;
      case 10: name = "date"; break;
      case 11: name = "time"; break;
      case 12: name = "datetime"; break;
      case 252: name = "blob"; break;
      case 254: name = "char"; break;
      default: name = length > 65535 || length <= 0 ? "text" : "varchar";
    }
    boolean sized = withLength && length > 0 && !name.equals("text") && !name.equals("blob")
        && !name.startsWith("date") && !name.equals("time");
    return sized ? name + "(" + length + ")" : name;
  }

  /**
   * The type as SHOW COLUMNS writes it: the name, and the length and scale when sizes gives them.
   */
  public static String formatType(int sqlType, int[] sizes) {
    String name = getTypeName(sqlType, 0, false);
    if (sizes[0] <= 0) {
      return name;
    }
    return name + "(" + sizes[0] + (sizes[1] > 0 ? "," + sizes[1] : "") + ")";
  }

  /**
   * Reads a value of a MySQL type in its binary form: integers as Long, floating types as Double,
   * dates and times as text, anything else as text in the charset.
   */
  public static Object readValue(int type, PacketReader reader, Charset charset) throws IOException {
    switch (type) {
      case 1: return (long) (byte) reader.readByte();
      case 2: return (long) (short) reader.readShort();
      case 3: case 9: return (long) reader.readInt();
      case 8: return reader.readLong();
      case 4: return (double) Float.intBitsToFloat(reader.readInt());
      case 5: return Double.longBitsToDouble(reader.readLong());
      case 6: return null;
      case 7: case 10: case 12: {
        int n = reader.readByte();
        int y = n >= 4 ? reader.readShort() : 0, mo = n >= 4 ? reader.readByte() : 0, d = n >= 4 ? reader.readByte() : 0;
        int h = n >= 7 ? reader.readByte() : 0, mi = n >= 7 ? reader.readByte() : 0, s = n >= 7 ? reader.readByte() : 0;
        long micros = n >= 11 ? reader.readInt() : 0;
        String date = String.format("%04d-%02d-%02d", y, mo, d);
        return type == 10 ? date : date + String.format(" %02d:%02d:%02d", h, mi, s)
            + (micros > 0 ? String.format(".%06d", micros) : "");
      }
      case 11: {
        int n = reader.readByte();
        boolean negative = n >= 8 && reader.readByte() == 1;
        long days = n >= 8 ? reader.readInt() : 0;
        int h = n >= 8 ? reader.readByte() : 0, mi = n >= 8 ? reader.readByte() : 0, s = n >= 8 ? reader.readByte() : 0;
        if (n >= 12) {
          reader.readInt();
        }
        return (negative ? "-" : "") + String.format("%02d:%02d:%02d", days * 24 + h, mi, s);
      }
      default:
        return new String(reader.readBytes((int) MysqlProtocol.readLength(reader)), charset);
    }
  }

  /**
   * Writes a value in the binary form of a MySQL type.
   */
  static void writeValue(PacketBuffer out, int type, Object value, Charset charset) throws IOException {
    switch (type) {
      case 1: case 2: case 3: case 8: {
        long v = value instanceof Number ? ((Number) value).longValue()
            : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : new BigDecimal(value.toString().trim()).longValue();
        int size = type == 1 ? 1 : type == 2 ? 2 : type == 3 ? 4 : 8;
        for (int i = 0; i < size; i++) {
          out.write((int) (v >> (8 * i)));
        }
        return;
      }
      case 4: case 5: {
        double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        long bits = type == 4 ? Float.floatToIntBits((float) d) : Double.doubleToLongBits(d);
        for (int i = 0; i < (type == 4 ? 4 : 8); i++) {
          out.write((int) (bits >> (8 * i)));
        }
        return;
      }
      case 7: case 10: case 12: {
        LocalDateTime t = value instanceof Date ? new java.sql.Timestamp(((Date) value).getTime()).toLocalDateTime()
            : LocalDateTime.ofInstant(DateParser.parse(value.toString()).toDate().toInstant(), java.time.ZoneId.systemDefault());
        boolean time = type != 10;
        out.write(time ? 11 : 4);
        out.write(t.getYear());
        out.write(t.getYear() >> 8);
        out.write(t.getMonthValue());
        out.write(t.getDayOfMonth());
        if (time) {
          out.write(t.getHour());
          out.write(t.getMinute());
          out.write(t.getSecond());
          int micros = t.getNano() / 1000;
          for (int i = 0; i < 4; i++) {
            out.write(micros >> (8 * i));
          }
        }
        return;
      }
      case 11: {
        String[] hms = PacketWriter.text(value).split("[:.]");
        int hours = Math.abs(Integer.parseInt(hms[0]));
        out.write(8);
        out.write(hms[0].startsWith("-") ? 1 : 0);
        out.write(new byte[] { (byte) (hours / 24), 0, 0, 0, (byte) (hours % 24),
            (byte) Integer.parseInt(hms[1]), (byte) Integer.parseInt(hms[2]) });
        return;
      }
      default:
        PacketWriter.writeText(out, value instanceof byte[] ? (byte[]) value
            : PacketWriter.text(value).getBytes(charset));
    }
  }
}
