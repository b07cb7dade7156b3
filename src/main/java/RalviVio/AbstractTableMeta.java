package RalviVio;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A view of a kind of metadata object as rows of a local table: its columns, and the conversions
 * between an object and a row.
 */
public abstract class AbstractTableMeta<T> {
  public abstract ColumnDef[] getColumns();

  /**
   * The values of the object in the order of getColumns.
   */
  public abstract Vector toRow(Object o);

  public abstract T fromRow(ResultRow row) throws Exception;

  public Vector getValues(Object o) {
    return toRow(o);
  }

  /**
   * The object of the row the local table's cursor stands on.
   */
  public T readRow(LocalDatabase conn) throws Exception {
    MapResultRow row = new MapResultRow();
    for (ColumnDef c : getColumns()) {
      row.setValue(c.name, conn.getObject(c.name));
    }
    return fromRow(row);
  }

  protected static String getString(ResultRow row, String name, String defaultValue) {
    Object v = row.get(name);
    return v == null ? defaultValue : v.toString();
  }

  protected static boolean getBoolean(ResultRow row, String name, boolean defaultValue) {
    return StringUtil.toBoolean(getString(row, name, null), defaultValue);
  }

  protected static int getInt(ResultRow row, String name, int defaultValue) {
    String v = getString(row, name, null);
    return v == null ? defaultValue : Integer.parseInt(v);
  }

  /**
   * The extra information of a table as name=value pairs separated by ';' (';', '=' and '\'
   * escaped with '\').
   */
  protected static String formatExtraInfo(TableInfo table) {
    StringBuilder text = new StringBuilder();
    if (table.getExtraInfo() != null) {
      for (Object o : table.getExtraInfo().entrySet()) {
        Map.Entry e = (Map.Entry) o;
        text.append(text.length() > 0 ? ";" : "").append(escape(e.getKey())).append('=')
            .append(escape(e.getValue()));
      }
    }
    return text.toString();
  }

  private static String escape(Object o) {
    return o.toString().replace("\\", "\\\\").replace(";", "\\;").replace("=", "\\=");
  }

  protected static Hashtable parseExtraInfo(String text) {
    Hashtable info = new Hashtable();
    if (text == null) {
      return info;
    }
    StringBuilder part = new StringBuilder();
    String key = null;
    for (int i = 0; i <= text.length(); i++) {
      char c = i < text.length() ? text.charAt(i) : ';';
      if (c == '\\' && i + 1 < text.length()) {
        part.append(text.charAt(++i));
      } else if (c == '=' && key == null) {
        key = part.toString();
        part.setLength(0);
      } else if (c == ';') {
        if (key != null) {
          info.put(key, part.toString());
        }
        key = null;
        part.setLength(0);
      } else {
        part.append(c);
      }
    }
    return info;
  }
}
