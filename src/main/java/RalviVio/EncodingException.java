package RalviVio;

/**
 * A structure that cannot be encoded (nothing decoded or set to encode).
 */
public class EncodingException extends ApiException {
  public EncodingException(String message) {
    super(message);
  }
}
