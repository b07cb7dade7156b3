package RalviVio;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The names, texts and settings of the OpenPGP key manager: error messages, algorithm and hash
 * names and ids, the formats of dates, key ids and preference lists, and the process-wide
 * settings (armor Version header, key id length, preferred algorithms, FIPS mode).
 */
final class PgpUtil {
  private static final String[] HASH_NAMES = { null, "MD5", "SHA1", "RIPEMD160", null, null, null, null, "SHA256", "SHA384",
      "SHA512", "SHA224" };
  private static final String[] SYMMETRIC_NAMES = { "Plaintext", "IDEA", "3DES", "CAST5", "Blowfish", null, null, "AES128",
      "AES192", "AES256", "Twofish" };
  private static final String[] COMPRESSION_NAMES = { "Uncompressed", "ZIP", "ZLIB", "BZip2" };

  /** The bytes of a key id that are shown: 4 or 8. */
  static int keyIdLength = 8;
  private static String versionHeader = "";
  private static byte[] symmetricAlgorithms = { 9, 8, 7, 3, 2 };
  private static byte[] hashAlgorithms = { 8, 10, 9, 11, 2 };
  private static byte[] compressionAlgorithms = { 2, 1, 3 };
  private static boolean fipsCompliant;

  private PgpUtil() {
  }

  static String getErrorMessage(int code) {
    switch (code) {
      case 114: return "The key was not found.";
      case 121: return "The user id is not valid.";
      case 122: return "The passphrase cannot be empty.";
      default: return "Error " + code + ".";
    }
  }

  static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  static boolean isValidUserId(String id) {
    return id != null && !id.trim().isEmpty() && id.chars().noneMatch(c -> c < 32);
  }

  static String algorithmName(int algorithm) {
    switch (algorithm) {
      case 1: case 2: case 3: return "RSA";
      case 16: case 20: return "ElGamal";
      case 17: return "DSA";
      case 18: return "ECDH";
      case 19: return "ECDSA";
      case 22: return "EdDSA";
      default: return "Unknown(" + algorithm + ")";
    }
  }

  static String hashName(int id) {
    return id > 0 && id < HASH_NAMES.length && HASH_NAMES[id] != null ? HASH_NAMES[id] : "Unknown(" + id + ")";
  }

  static String hashNameFromId(byte id) {
    return hashName(id);
  }

  /** The id of the hash name (with or without a dash), or 0 for a name that is not known. */
  static byte hashIdFromName(String name) {
    String n = name == null ? "" : name.replace("-", "").toUpperCase(Locale.ROOT);
    for (int i = 0; i < HASH_NAMES.length; i++) {
      if (n.equals(HASH_NAMES[i])) {
        return (byte) i;
      }
    }
    return 0;
  }

  /** The id of the symmetric algorithm name, or 0 for none. */
  static int symmetricIdFromName(String name) {
    for (int i = 0; i < SYMMETRIC_NAMES.length; i++) {
      if (SYMMETRIC_NAMES[i] != null && SYMMETRIC_NAMES[i].equalsIgnoreCase(name)) {
        return i;
      }
    }
    return 0;
  }

  /**
   * The hash a DSA key of that strength (the size of q, or of the key: 3072 bits and more take
   * 256, 2048 take 224, smaller 160) signs with; other keys keep the hash given.
   */
  static byte selectSignatureHash(String algorithm, int bits, byte hash) {
    if (!"DSA".equalsIgnoreCase(algorithm)) {
      return hash;
    }
    int q = bits <= 256 ? bits : bits >= 3072 ? 256 : bits >= 2048 ? 224 : 160;
    return q >= 256 ? 8 : q >= 224 ? (byte) 11 : 2;
  }

  static boolean isHashSupported(byte[] table, int count, byte hash) {
    for (int i = 0; i < count; i++) {
      if (table[i] == hash) {
        return true;
      }
    }
    return false;
  }

  /** The uses of the key flags. */
  static void formatAlgorithm(int keyFlags, TextBuffer buf) {
    String[] uses = { "Certify", "Sign", "Encrypt communications", "Encrypt storage", "Split", "Authenticate" };
    for (int i = 0; i < uses.length; i++) {
      if ((keyFlags & (1 << i)) != 0) {
        buf.append(buf.length() > 0 ? ", " : "").append(uses[i]);
      }
    }
  }

  /** The time (milliseconds) in the pattern, in UTC. */
  static void formatDate(long time, String pattern, TextBuffer buf) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    buf.append(format.format(new Date(time)));
  }

  static void formatTime(long time, String pattern, TextBuffer buf) {
    formatDate(time, pattern, buf);
  }

  /** The time given in seconds. */
  static void formatTime(int seconds, TextBuffer buf) {
    formatDate(seconds * 1000L, "dd-MMM-yyyy HH:mm:ss", buf);
  }

  /** When a key made at the time (milliseconds) expires after the seconds; "Never" for 0. */
  static void formatExpiration(long seconds, long created, TextBuffer buf) {
    if (seconds <= 0) {
      buf.append("Never");
    } else {
      formatDate(created + seconds * 1000, "dd-MMM-yyyy HH:mm:ss", buf);
    }
  }

  /** The key id as shown: the last keyIdLength bytes, in capitals. */
  static void formatKeyId(TextBuffer buf) {
    String id = buf.getText().replace(" ", "").toUpperCase(Locale.ROOT);
    buf.setText(id.length() > keyIdLength * 2 ? id.substring(id.length() - keyIdLength * 2) : id);
  }

  static void normalize(TextBuffer buf) {
    buf.setText(buf.getText().trim().toUpperCase(Locale.ROOT));
  }

  static void appendHex(byte[] data, int length, TextBuffer buf) {
    for (int i = 0; i < length && i < data.length; i++) {
      buf.append(String.format("%02X", data[i] & 255));
    }
  }

  /** The names of the algorithms of a preference subpacket (11 symmetric, 21 hash, 22 compression). */
  static String formatPreferenceList(int type, byte[] ids) {
    StringBuilder s = new StringBuilder();
    for (byte id : ids) {
      int i = id & 255;
      String[] names = type == 11 ? SYMMETRIC_NAMES : type == 22 ? COMPRESSION_NAMES : HASH_NAMES;
      String name = i < names.length && names[i] != null ? names[i] : "Unknown(" + i + ")";
      s.append(s.length() > 0 ? ", " : "").append(name);
    }
    return s.toString();
  }

  /** The validity of days in seconds; 0 for none. */
  static int expirationTime(int days) {
    return days <= 0 ? 0 : days * 86400;
  }

  static long defaultTime() {
    return 0L;
  }

  static void decodeString(TextBuffer buf, byte[] data, int offset, int length) {
    buf.append(new String(data, offset, length, StandardCharsets.UTF_8));
  }

  static void encodeString(TextBuffer buf, String value) {
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
      buf.append(b);
    }
  }

  static String getVersionHeader() {
    return versionHeader;
  }

  static void setVersionHeader(String value) {
    versionHeader = value == null ? "" : value;
  }

  static byte[] getSymmetricAlgorithms() {
    return symmetricAlgorithms.clone();
  }

  static void setSymmetricAlgorithms(byte[] prefs, int count) {
    symmetricAlgorithms = java.util.Arrays.copyOf(prefs, count);
  }

  static byte[] getHashAlgorithms() {
    return hashAlgorithms.clone();
  }

  static void setHashAlgorithms(byte[] prefs, int count) {
    hashAlgorithms = java.util.Arrays.copyOf(prefs, count);
  }

  static byte[] getCompressionAlgorithms() {
    return compressionAlgorithms.clone();
  }

  static void setCompressionAlgorithms(byte[] prefs, int count) {
    compressionAlgorithms = java.util.Arrays.copyOf(prefs, count);
  }

  static boolean isFipsCompliant() {
    return fipsCompliant;
  }

  static void setFipsCompliant(boolean value) {
    fipsCompliant = value;
  }
}
