package RalviVio;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers shared by the whole program.
 */
public final class StringUtil {
  private StringUtil() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNullOrEmpty(String s) {
    return isEmpty(s);
  }

  public static String toLowerCase(String s) {
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  public static String valueOf(int value) {
    return String.valueOf(value);
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /**
   * Whether the value matches the SQL LIKE pattern, ignoring case: % stands for any text, _ for
   * one character, and a backslash makes the next character stand for itself.
   */
  public static boolean matches(String pattern, String value) {
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\\' && i + 1 < pattern.length()) {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(),
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
            | Pattern.DOTALL).matcher(value).matches();
  }

  /**
   * true/yes/on/1 or false/no/off/0, ignoring case; the default for null or empty text.
   *
   * @throws ParseException for any other text
   */
  public static boolean toBoolean(String value, boolean defaultValue) {
    if (isEmpty(value)) {
      return defaultValue;
    }
    switch (value.trim().toLowerCase()) {
      case "true": case "yes": case "on": case "1":
        return true;
      case "false": case "no": case "off": case "0":
        return false;
      default:
        throw new ParseException("'" + value + "' is not a boolean value.");
    }
  }

  /** As toBoolean, but the default also for text that is not a boolean. */
  public static boolean parseBoolean(String value, boolean defaultValue) {
    try {
      return toBoolean(value, defaultValue);
    } catch (ParseException e) {
      return defaultValue;
    }
  }

  /** The numbers are written in this locale's form. */
  public static final Locale numberFormat = Locale.ROOT;

  /** The number the whole text gives in the locale's form, or the default when it gives none. */
  public static double parseDouble(String text, double defaultValue, Locale locale) {
    java.text.ParsePosition position = new java.text.ParsePosition(0);
    Number n = text == null ? null : java.text.NumberFormat.getInstance(locale).parse(text.trim(), position);
    return n == null || position.getIndex() < text.trim().length() ? defaultValue : n.doubleValue();
  }

  /**
   * The text with each {i} replaced by args[i].
   */
  public static String format(String format, String[] args) {
    String text = format;
    for (int i = 0; args != null && i < args.length; i++) {
      text = text.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return text;
  }

  public static boolean containsIgnoreCase(String text, String part) {
    return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
  }

  /**
   * The number in the text, or the default when there is none.
   */
  public static int parseInt(String text, int defaultValue) {
    try {
      return Integer.parseInt(text.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  /**
   * The parts of the text between the separators.
   */
  public static String[] split(String s, char separator) {
    return s.split(Pattern.quote(String.valueOf(separator)), -1);
  }

  /**
   * The parts of the text between any of the separator characters, trimmed when trim is set,
   * without empty parts; null for a null text.
   */
  public static String[] split(String s, boolean trim, String separators) {
    return split(s, trim, separators, true);
  }

  /** As split, keeping the empty parts unless removeEmpty is set. */
  public static String[] split(String s, boolean trim, String separators, boolean removeEmpty) {
    if (s == null) {
      return null;
    }
    java.util.List<String> parts = new java.util.ArrayList<String>();
    for (String part : s.split("[" + Pattern.quote(separators) + "]")) {
      part = trim ? part.trim() : part;
      if (!removeEmpty || !part.isEmpty()) {
        parts.add(part);
      }
    }
    return parts.toArray(new String[0]);
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static double toDouble(String text, double defaultValue) {
    try {
      return Double.parseDouble(text.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  /**
   * The text URL-decoded (UTF-8); null stays null.
   *
   * @throws FunctionException for a malformed escape
   */
  public static String urlDecode(String s) {
    try {
      return s == null ? null : java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      throw new FunctionException("urldecode", "The value '" + s + "' is not URL-encoded: " + e.getMessage());
    }
  }

  /**
   * The directory part of a path, "" when it has none.
   *
   * @throws java.nio.file.InvalidPathException when the text is not a path
   */
  public static String getDirectoryName(String path) {
    java.nio.file.Path parent = java.nio.file.Paths.get(path).getParent();
    return parent == null ? "" : parent.toString();
  }

  /** The name a formatter or function is known by in scripts. */
  public static String getName(Object formatter) {
    return FormatterCall.nameOf(formatter);
  }

  /** The parts of a comma-separated list, empty ones included, trimmed when trim is set. */
  public static String[] splitList(String s, boolean trim) {
    String[] parts = s.split(",", -1);
    for (int i = 0; trim && i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /** The text with &, <, >, " and ' as XML entities. */
  public static String escapeXml(String s) {
    return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  public static String fromBytes(byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }

  /** A column name as a field of a staged row: x__r.y becomes x__r_y. */
  public static String escapeName(String name) {
    return name.replace('.', '_');
  }

  /** A name as an XML element name: characters a name cannot hold become _. */
  public static String escapeTag(String name) {
    return name.replaceAll("[^A-Za-z0-9_.:-]", "_");
  }

  /** Whether two type names (JdbcTypes or java.sql.Types names) stand for one type. */
  public static boolean matchesType(String type, String other) {
    try {
      return JdbcTypes.getTypeCode(type) == JdbcTypes.getTypeCode(other);
    } catch (FunctionException e) {
      return equalsIgnoreCase(type, other);
    }
  }

  /** Whether debug logging is on (the RalviVio logger logs FINE). */
  public static boolean isDebugEnabled() {
    return java.util.logging.Logger.getLogger("RalviVio").isLoggable(java.util.logging.Level.FINE);
  }

  /** Logs the inputs of an operation (all of them when names is null) at FINE. */
  public static void logInputs(ExecutionContext context, String[] names) {
    java.util.logging.Logger log = java.util.logging.Logger.getLogger("RalviVio");
    for (String name : names == null ? context.getInputRow().getNames().toArray(new String[0]) : names) {
      log.fine(name + " = " + (name.toLowerCase().contains("password") ? "***" : context.getInput(name)));
    }
  }

  /** Gives the row the settings of the configuration it lacks (all of them when overwrite is set). */
  public static void applySettings(ConnectionSource config, ResultRow row, boolean overwrite) {
    config.getProperties().forEach((name, value) -> {
      if (overwrite || row.get(name) == null) {
        row.set(name, value);
      }
    });
  }

  /**
   * Tells the row where the faults of the service's answers stand (paths of fault strings and
   * codes), which fault codes a call may be retried on, how codes match (match), and the format
   * of the answers.
   */
  public static void applyFaultSettings(ResultRow row, String[] faultStringPaths, String[] faultCodePaths,
      String[] faultCodeAllPaths, String[] retryableFaultCodes, String match, String faultName,
      String faultValue, String format) {
    row.set("faultstringpaths", String.join(",", faultStringPaths));
    row.set("faultcodepaths", String.join(",", faultCodePaths));
    row.set("retryablefaultcodes", String.join(",", retryableFaultCodes));
    row.set("faultmatch", match);
    row.set("format", format);
  }

  public static boolean areEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static String toUpper(String s) {
    return s == null ? null : s.toUpperCase();
  }

  public static String trim(String s) {
    return s == null ? null : s.trim();
  }

  public static String[] trimAll(String[] values) {
    String[] trimmed = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      trimmed[i] = trim(values[i]);
    }
    return trimmed;
  }

  public static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] md5(byte[] data) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance("MD5").digest(data);
  }

  public static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return hex.toString();
  }

  public static byte[] fromHex(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  public static String getStackTraceText(Throwable e) {
    StringWriter text = new StringWriter();
    e.printStackTrace(new PrintWriter(text));
    return text.toString();
  }
}
