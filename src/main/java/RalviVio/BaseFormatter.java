package RalviVio;

/**
 * A formatter of script expressions, "[item.attr | name(params)]": it formats one value with its
 * parameters, and describes itself in an rsb:info element.
 */
public abstract class BaseFormatter implements Function {
  public abstract String getInfo();

  public abstract String format(String value, String[] params) throws FunctionException;

  @Override
  public String getDescription() {
    return getInfo();
  }

  /** Formats the first value. */
  @Override
  public String evaluate(String[] values, String[] params) throws FunctionException {
    return format(values.length > 0 ? values[0] : null, params);
  }
}
