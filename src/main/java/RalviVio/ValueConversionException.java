package RalviVio;

/**
 * A value that cannot be read as the type asked for.
 */
public class ValueConversionException extends FunctionException {
  public ValueConversionException(String message) {
    super("conversion", message);
  }
}
