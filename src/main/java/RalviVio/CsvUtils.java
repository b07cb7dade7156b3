package RalviVio;

/**
 * CSV fields and column names.
 */
public final class CsvUtils {
  private CsvUtils() {
  }

  /** The field as CSV writes it: quoted when it holds a comma, a quote or a line end. */
  public static String escapeField(String field) {
    if (field == null) {
      return "";
    }
    return field.matches("(?s).*[,\"\r\n].*") ? "\"" + field.replace("\"", "\"\"") + "\"" : field;
  }

  /** A column name made of a label: its letters and digits, others as _. */
  public static String toColumnName(String label) {
    return label == null ? "" : label.trim().replaceAll("[^A-Za-z0-9_]", "_");
  }
}
