package RalviVio;

/**
 * Who a session logged in as, and the database it chose at login.
 */
public class SessionUser {
  public UserAccount user;
  public CatalogEntry database;
}
