package RalviVio;

import java.util.Map;

/**
 * The server's catalog: its databases (nodes) by name, and its properties by name: the user
 * accounts, which are stored under their user name, and int values. Names ignore case.
 */
public abstract class AbstractNodeStore {
  /** The databases, by name; the map need not be thread-safe. */
  protected abstract Map<String, CatalogEntry> nodes();

  /** The properties, by name; the map need not be thread-safe. */
  protected abstract Map<String, Object> properties();

  public synchronized void putNode(CatalogEntry entry) {
    nodes().put(entry.getName(), entry);
  }

  /**
   * Stores an account as the property named by its user name, where getProperty finds it.
   */
  public synchronized void putNode(UserAccount account) {
    properties().put(account.getName(), account);
  }

  public synchronized CatalogEntry getNode(String name) {
    return name == null ? null : nodes().get(name);
  }

  public synchronized void deleteNode(String name) {
    nodes().remove(name);
  }

  public synchronized String[] listNodeNames() {
    return nodes().keySet().toArray(new String[0]);
  }

  /**
   * The databases the user may use.
   */
  public synchronized String[] listDatabaseNames(String user) {
    java.util.List<String> names = new java.util.ArrayList<String>();
    for (CatalogEntry entry : nodes().values()) {
      if (new PrivilegeChecker(entry).hasPrivilege(user, AccessChecker.USE)) {
        names.add(entry.getName());
      }
    }
    return names.toArray(new String[0]);
  }

  public synchronized Object getProperty(String name) {
    return name == null ? null : properties().get(name);
  }

  public synchronized void deleteProperty(String name) {
    properties().remove(name);
  }

  public synchronized void setPropertyValue(String name, int value) {
    properties().put(name, value);
  }

  /**
   * Sets an attribute of the named database; an unknown database is an error.
   */
  public synchronized void setNodeAttribute(String node, String name, int value) {
    CatalogEntry entry = getNode(node);
    if (entry == null) {
      throw new ApiException("Catalog", "The database '" + node + "' does not exist.");
    }
    entry.setAttribute(name, value);
  }

  public synchronized String[] listPropertyNames() {
    return properties().keySet().toArray(new String[0]);
  }
}
