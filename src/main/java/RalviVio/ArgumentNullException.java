package RalviVio;

/**
 * A required argument was null; the message names it.
 */
public class ArgumentNullException extends IllegalArgumentException {
  public ArgumentNullException(String argument) {
    super("The argument " + argument + " cannot be null.");
  }
}
