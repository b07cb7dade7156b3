package RalviVio;

/**
 * The privileges of users on one database of the catalog; an unknown database grants nothing.
 */
public class PrivilegeChecker extends AccessChecker {
  private final CatalogEntry entry;

  public PrivilegeChecker(CatalogEntry entry) {
    this.entry = entry;
  }

  @Override
  public boolean hasPrivilege(String user, int privilege) {
    if (entry == null) {
      return false;
    }
    Integer granted = entry.getAttribute(user);
    return granted == null || (granted & privilege) == privilege;
  }
}
