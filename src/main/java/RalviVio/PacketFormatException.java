package RalviVio;

/**
 * A packet that is not what its command says it is.
 */
public class PacketFormatException extends Exception {
  public PacketFormatException(String message) {
    super(message);
  }
}
