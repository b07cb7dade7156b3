/*
 * Stand-in for the JDBC-ODBC bridge, which Java 8 and later no longer have. It takes the
 * bridge's URLs, jdbc:odbc:Driver=...;DBQ=file;, and hands the file on to a served JDBC driver:
 * SQLite (org.xerial:sqlite-jdbc) when the ODBC driver's name says SQLite, else UCanAccess for
 * Access .mdb/.accdb files. Two Access SQL shapes that neither driver reads are done here:
 * SELECT * INTO dst FROM src ..., and the UPDATE dst AS A RIGHT JOIN src AS B ON (keys) SET ...
 * that writes every row of src into dst (a row whose keys match is updated, the others added).
 * For a SQLite file the unique indexes of a table also give its primary key, which SQLite keeps
 * no index for when it is the rowid (INTEGER PRIMARY KEY), as the SQLite ODBC driver does.
 */
package sun.jdbc.odbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcOdbcDriver implements Driver {
  private static final String PREFIX = "jdbc:odbc:";
  private static final String NAME = "(\\[[^\\]]*\\]|[^\\s\\[]+)";
  private static final Pattern SELECT_INTO =
      Pattern.compile("(?is)\\s*SELECT\\s+(.*?)\\s+INTO\\s+" + NAME + "\\s+(FROM\\s.*?);?\\s*");
  private static final Pattern UPDATE_JOIN = Pattern.compile("(?is)\\s*UPDATE\\s+" + NAME
      + "\\s+AS\\s+A\\s+RIGHT\\s+JOIN\\s+" + NAME + "\\s+AS\\s+B\\s+ON\\s+\\((.*?)\\)(?:\\s+SET\\s+(.*))?");
  private static final Pattern PAIR = Pattern.compile("A\\." + NAME + "\\s*=\\s*B\\." + NAME);

  static {
    try {
      DriverManager.registerDriver(new JdbcOdbcDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    String driver = "";
    String file = null;
    for (String part : url.substring(PREFIX.length()).split(";")) {
      int eq = part.indexOf('=');
      String key = eq < 0 ? "" : part.substring(0, eq).trim();
      if (key.equalsIgnoreCase("Driver")) {
        driver = part.substring(eq + 1);
      } else if (key.equalsIgnoreCase("DBQ")) {
        file = part.substring(eq + 1).trim();
      }
    }
    if (file == null) {
      throw new SQLException("The ODBC connection string has no DBQ.");
    }
    boolean sqlite = driver.toLowerCase().contains("sqlite");
    Connection target = DriverManager.getConnection((sqlite ? "jdbc:sqlite:" : "jdbc:ucanaccess://") + file);
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
        new Class<?>[] { Connection.class }, (proxy, method, args) -> {
          if (method.getName().equals("prepareStatement") && args.length == 1) {
            String sql = (String) args[0];
            Matcher into = SELECT_INTO.matcher(sql);
            Matcher update = UPDATE_JOIN.matcher(sql);
            if (into.matches()) {
              String select = "SELECT " + into.group(1) + " " + into.group(3);
              return target.prepareStatement("CREATE TABLE " + into.group(2) + " AS "
                  + (sqlite ? select : "(" + select + ") WITH DATA"));
            } else if (update.matches()) {
              return upsert(target, update);
            }
          } else if (sqlite && method.getName().equals("getMetaData")) {
            return uniqueKeys(target);
          }
          try {
            return method.invoke(target, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  /** The metadata of a SQLite file, whose unique indexes of a table (COLUMN_NAME) include its primary key. */
  private static DatabaseMetaData uniqueKeys(Connection target) throws SQLException {
    DatabaseMetaData meta = target.getMetaData();
    return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
        new Class<?>[] { DatabaseMetaData.class }, (proxy, method, args) -> {
          if (method.getName().equals("getIndexInfo") && (Boolean) args[3]) {
            PreparedStatement keys = target.prepareStatement("SELECT i.name AS COLUMN_NAME FROM pragma_index_list(?) l,"
                + " pragma_index_info(l.name) i WHERE l.\"unique\" AND l.origin <> 'pk'"
                + " UNION ALL SELECT name FROM pragma_table_info(?) WHERE pk > 0");
            keys.setString(1, (String) args[2]);
            keys.setString(2, (String) args[2]);
            keys.closeOnCompletion();
            return keys.executeQuery();
          }
          try {
            return method.invoke(meta, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  /**
   * A statement that, when run, writes the rows of B into A: by the key pairs of ON, a row is
   * updated where one matches, else inserted.
   */
  private static PreparedStatement upsert(Connection target, Matcher sql) {
    List<String> keys = new ArrayList<String>();
    List<String> columns = new ArrayList<String>();
    Matcher pair = PAIR.matcher(sql.group(3));
    while (pair.find()) {
      keys.add(pair.group(1));
    }
    pair = PAIR.matcher(sql.group(4) == null ? "" : sql.group(4));
    while (pair.find()) {
      columns.add(pair.group(1));
    }
    int[] count = { -1 };
    return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
        new Class<?>[] { PreparedStatement.class }, (proxy, method, args) -> {
          switch (method.getName()) {
            case "execute":
            case "executeUpdate":
              count[0] = copyRows(target, sql.group(1), sql.group(2), keys, columns);
              return method.getName().equals("execute") ? (Object) false : (Object) count[0];
            case "getUpdateCount":
              return count[0];
            case "getResultSet":
              return null;
            case "close":
            case "setFetchSize":
              return null;
            default:
              throw new SQLFeatureNotSupportedException(method.getName());
          }
        });
  }

  private static int copyRows(Connection target, String dst, String src, List<String> keys,
      List<String> columns) throws SQLException {
    String names = String.join(", ", columns);
    StringBuilder set = new StringBuilder();
    for (String c : columns) {
      set.append(set.length() > 0 ? ", " : "").append(c).append(" = ?");
    }
    String where = keys.isEmpty() ? "1 = 0" : String.join(" = ? AND ", keys) + " = ?";
    int rows = 0;
    try (PreparedStatement read = target.prepareStatement("SELECT " + names + " FROM " + src);
        PreparedStatement update = target.prepareStatement("UPDATE " + dst + " SET " + set + " WHERE " + where);
        PreparedStatement insert = target.prepareStatement("INSERT INTO " + dst + " (" + names
            + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)");
        ResultSet r = read.executeQuery()) {
      while (r.next()) {
        for (int i = 0; i < columns.size(); i++) {
          update.setObject(i + 1, r.getObject(i + 1));
          insert.setObject(i + 1, r.getObject(i + 1));
        }
        for (int k = 0; k < keys.size(); k++) {
          update.setObject(columns.size() + k + 1, r.getObject(columns.indexOf(keys.get(k)) + 1));
        }
        if (update.executeUpdate() == 0) {
          insert.executeUpdate();
        }
        rows++;
      }
    }
    return rows;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
