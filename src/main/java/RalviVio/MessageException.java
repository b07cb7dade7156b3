package RalviVio;

/**
 * A message that cannot be processed (verified, decrypted), with its code and cause.
 */
public class MessageException extends ApiException {
  public MessageException(Throwable cause, int code, String message) {
    super(cause, code, message);
  }
}
