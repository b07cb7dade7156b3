package RalviVio;

/**
 * A text (SQL, an expression, a name) that cannot be read.
 */
public class ParseException extends ApiException {
  public ParseException(String message) {
    super(message);
  }
}
