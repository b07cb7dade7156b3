package RalviVio;

/**
 * A backend connection registered under a name.
 */
final class HandlerEntry {
  public String name;
  public BackendConnection handler;
}
