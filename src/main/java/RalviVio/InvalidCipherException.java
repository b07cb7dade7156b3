package RalviVio;

/**
 * A cipher called with arguments or in a state it does not take.
 */
public class InvalidCipherException extends Exception {
  public InvalidCipherException(String message) {
    super(message);
  }
}
