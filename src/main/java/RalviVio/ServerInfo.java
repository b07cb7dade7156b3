package RalviVio;

/**
 * The product name and version a backend reports.
 */
public class ServerInfo {
  private final String name;
  private final String version;

  public ServerInfo(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public String getName() {
    return name;
  }
}
