package RalviVio;

/**
 * Words of the server's error messages.
 */
public final class SqlErrorMessages {
  /** The server a syntax error tells the client to read the manual of. */
  public static final String PRODUCT_NAME = "MySQL server version";

  private SqlErrorMessages() {
  }
}
