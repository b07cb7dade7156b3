package RalviVio;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Opens the local databases that cache metadata, and runs the few statements the cache needs.
 */
public final class SqlUtil {
  private static File defaultLocation;

  private SqlUtil() {
  }

  /**
   * The cache database of a catalog and schema: a SQLite file in the "cachelocation" directory of
   * the settings, or in a directory of this process's own that is removed when it ends.
   */
  public static LocalDatabase openConnection(String catalog, String schema,
      Map<String, String> properties) throws Exception {
    String location = properties == null ? null : properties.get("cachelocation");
    File directory = location != null ? new File(location) : defaultLocation();
    String name = (catalog == null ? "" : catalog) + "_" + (schema == null ? "" : schema);
    File file = new File(directory, name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".db");
    if (location == null) {
      file.deleteOnExit();
    }
    return new LocalDatabase("jdbc:sqlite:" + file.getPath());
  }

  private static synchronized File defaultLocation() throws Exception {
    if (defaultLocation == null) {
      defaultLocation = Files.createTempDirectory("metadata-cache").toFile();
      defaultLocation.deleteOnExit();
    }
    return defaultLocation;
  }

  public static boolean tableExists(LocalDatabase conn, QualifiedName table) throws SQLException {
    return conn.tableExists(table);
  }

  public static String buildSelect(LocalDatabase conn, QualifiedName table, String where) {
    return "SELECT * FROM " + conn.quoteTableName(table) + (where.isEmpty() ? "" : " WHERE " + where);
  }

  public static void execute(LocalDatabase conn, String sql) throws SQLException {
    conn.setQuery(sql, true);
    conn.execute();
    conn.resetState();
  }

  public static void executeWithParams(LocalDatabase conn, String sql, Vector values)
      throws SQLException {
    conn.setQuery(sql, true);
    for (Object v : values) {
      conn.addParameter(new SqlValue(java.sql.Types.OTHER, v));
    }
    conn.execute();
    conn.resetState();
  }

  public static void dropTable(LocalDatabase conn, QualifiedName table) throws SQLException {
    execute(conn, "DROP TABLE IF EXISTS " + conn.quoteTableName(table));
  }
}
