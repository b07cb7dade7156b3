package RalviVio;

/**
 * An error reading or using key, certificate or document data, with its code.
 */
public class AuthException extends ApiException {
  public AuthException(String message) {
    super(message);
  }

  public AuthException(int code, String message) {
    super(code, message);
  }

  public AuthException(Throwable cause) {
    super(cause);
  }
}
