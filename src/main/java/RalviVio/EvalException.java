package RalviVio;

/**
 * An expression that cannot be read or evaluated.
 */
public class EvalException extends Exception {
  public EvalException(String message) {
    super(message);
  }
}
