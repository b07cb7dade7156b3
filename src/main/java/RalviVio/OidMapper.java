package RalviVio;

import java.util.Map;

/**
 * The object identifiers of the cipher and digest names of the S/MIME settings (3DES, RC2CBCnn,
 * AESCBCnnn, MD5, SHA1, SHA224, SHA256, SHA384, SHA512; dashes ignored), and back; an identifier
 * or a name not known stays as it is.
 */
final class OidMapper {
  private static final Map<String, String> OIDS = Map.ofEntries(Map.entry("3DES", "1.2.840.113549.3.7"),
      Map.entry("RC2CBC40", "1.2.840.113549.3.2"), Map.entry("RC2CBC64", "1.2.840.113549.3.2"),
      Map.entry("RC2CBC128", "1.2.840.113549.3.2"), Map.entry("AESCBC128", "2.16.840.1.101.3.4.1.2"),
      Map.entry("AESCBC192", "2.16.840.1.101.3.4.1.22"), Map.entry("AESCBC256", "2.16.840.1.101.3.4.1.42"),
      Map.entry("MD5", "1.2.840.113549.2.5"), Map.entry("SHA1", "1.3.14.3.2.26"),
      Map.entry("SHA224", "2.16.840.1.101.3.4.2.4"), Map.entry("SHA256", "2.16.840.1.101.3.4.2.1"),
      Map.entry("SHA384", "2.16.840.1.101.3.4.2.2"), Map.entry("SHA512", "2.16.840.1.101.3.4.2.3"));

  private OidMapper() {
  }

  static String toOid(String name) {
    return OIDS.getOrDefault(name.replace("-", "").toUpperCase(), name);
  }

  /** The digest name (SHA256) of an identifier. */
  static String toName(String oid) {
    for (Map.Entry<String, String> e : OIDS.entrySet()) {
      if (e.getValue().equals(oid) && !e.getKey().startsWith("RC2")) {
        return e.getKey();
      }
    }
    return oid;
  }
}
