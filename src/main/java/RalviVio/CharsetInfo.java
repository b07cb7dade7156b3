package RalviVio;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The MySQL character sets and collations the server knows: id, collation, character set, the
 * Java charset its bytes decode with, the most bytes a character takes.
 */
public class CharsetInfo {
  private static final CharsetInfo[] COLLATIONS = {
      new CharsetInfo(8, "latin1_swedish_ci", "latin1", "cp1252 West European", "ISO-8859-1", 1, true),
      new CharsetInfo(11, "ascii_general_ci", "ascii", "US ASCII", "US-ASCII", 1, true),
      new CharsetInfo(33, "utf8_general_ci", "utf8", "UTF-8 Unicode", "UTF-8", 3, true),
      new CharsetInfo(83, "utf8_bin", "utf8", "UTF-8 Unicode", "UTF-8", 3, false),
      new CharsetInfo(192, "utf8_unicode_ci", "utf8", "UTF-8 Unicode", "UTF-8", 3, false),
      new CharsetInfo(45, "utf8mb4_general_ci", "utf8mb4", "UTF-8 Unicode", "UTF-8", 4, true),
      new CharsetInfo(46, "utf8mb4_bin", "utf8mb4", "UTF-8 Unicode", "UTF-8", 4, false),
      new CharsetInfo(224, "utf8mb4_unicode_ci", "utf8mb4", "UTF-8 Unicode", "UTF-8", 4, false),
      new CharsetInfo(255, "utf8mb4_0900_ai_ci", "utf8mb4", "UTF-8 Unicode", "UTF-8", 4, false),
      new CharsetInfo(63, "binary", "binary", "Binary pseudo charset", "ISO-8859-1", 1, true) };
  /** The character sets, each under its default collation. */
  public static final CharsetInfo[] ALL = java.util.Arrays.stream(COLLATIONS).filter(c -> c.isDefault)
      .toArray(CharsetInfo[]::new);
  public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

  private final int id;
  private final String collationName;
  private final String charsetName;
  private final String description;
  private final String encoding;
  private final int maxLength;
  private final boolean isDefault;

  private CharsetInfo(int id, String collationName, String charsetName, String description,
      String encoding, int maxLength, boolean isDefault) {
    this.id = id;
    this.collationName = collationName;
    this.charsetName = charsetName;
    this.description = description;
    this.encoding = encoding;
    this.maxLength = maxLength;
    this.isDefault = isDefault;
  }

  public static CharsetInfo forId(int id) {
    for (CharsetInfo c : COLLATIONS) {
      if (c.id == id) {
        return c;
      }
    }
    return null;
  }

  /**
   * The default collation of a character set, by its name ("utf8mb4"), or the collation of that
   * name.
   */
  public static CharsetInfo forName(String name) {
    for (CharsetInfo c : ALL) {
      if (c.charsetName.equalsIgnoreCase(name)) {
        return c;
      }
    }
    return forCollation(name);
  }

  public static CharsetInfo forCollation(String name) {
    for (CharsetInfo c : COLLATIONS) {
      if (c.collationName.equalsIgnoreCase(name)) {
        return c;
      }
    }
    return null;
  }

  /**
   * Decodes text whose characters take at most the given number of bytes: one-byte text as
   * Latin-1, wider text as UTF-8.
   */
  public static String decode(byte[] bytes, int maxBytesPerChar) {
    return new String(bytes, maxBytesPerChar == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
  }

  public int getId() {
    return id;
  }

  public String getCollationName() {
    return collationName;
  }

  public String getCharsetName() {
    return charsetName;
  }

  public String getDescription() {
    return description;
  }

  public String getEncoding() {
    return encoding;
  }

  public Charset getCharset() {
    return Charset.forName(encoding);
  }

  /** The most bytes a character takes. */
  public int getMaxLength() {
    return maxLength;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public boolean isCompiled() {
    return true;
  }

  public int getSortLength() {
    return 1;
  }
}
