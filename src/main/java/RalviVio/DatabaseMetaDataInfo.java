/*
 * Carries two flags, fixed at construction, saying whether a database stores unquoted identifiers
 * in upper case or in lower case; the constructor takes them in that order.
 */
package RalviVio;

/**
 * What a database does with the case of unquoted names.
 */
public class DatabaseMetaDataInfo {
  private final boolean storesUpperCaseIdentifiers;
  private final boolean storesLowerCaseIdentifiers;

  public DatabaseMetaDataInfo(boolean storesUpperCaseIdentifiers, boolean storesLowerCaseIdentifiers) {
    this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
    this.storesLowerCaseIdentifiers = storesLowerCaseIdentifiers;
  }

  public boolean storesUpperCaseIdentifiers() {
    return storesUpperCaseIdentifiers;
  }

  public boolean storesLowerCaseIdentifiers() {
    return storesLowerCaseIdentifiers;
  }
}
