package RalviVio;

/**
 * Turns a password into the form the server stores.
 */
public interface PasswordHasher {
  String hash(String password) throws Exception;
}
