package RalviVio;

/**
 * A driver with its own way of turning values into text and back.
 */
public interface ConverterHolder {
  ValueConverter getConverter();
}
