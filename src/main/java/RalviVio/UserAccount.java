package RalviVio;

/**
 * A user of the server: the host it connects from, its name and its password hash.
 */
public class UserAccount implements Cloneable {
  public final String host;
  private final String name;
  private final String password;

  public UserAccount(String host, String name, String password) {
    this.host = host;
    this.name = name;
    this.password = password;
  }

  public String getName() {
    return name;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public UserAccount clone() {
    return new UserAccount(host, name, password);
  }
}
