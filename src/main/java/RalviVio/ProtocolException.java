package RalviVio;

/**
 * Data that a stream format (compression, serialization) cannot take or give.
 */
public class ProtocolException extends Exception {
  public ProtocolException(String message) {
    super(message);
  }
}
