package RalviVio;

/**
 * A write that does not fit the room a buffer has left.
 */
public class BufferException extends Exception {
  public BufferException(String message) {
    super(message);
  }
}
