package RalviVio;

import java.util.Hashtable;

/**
 * Short names of object identifiers, kept in a table by identifier.
 */
final class OidRegistry {
  private OidRegistry() {
  }

  static void put(Hashtable table, String oid, String name) {
    table.put(oid, name);
  }
}
