package RalviVio;

/**
 * The host's store of the server's state, prepared when the server first starts, which may also
 * refuse a user at login.
 */
public interface StorageManager {
  void load() throws Exception;

  void open() throws Exception;

  void initialize() throws Exception;

  /**
   * @throws Exception when the user may not log in
   */
  void checkUser(String user) throws Exception;
}
