package RalviVio;

/**
 * A SQL function that gives one value for the values of its arguments.
 */
public abstract class ScalarFunction implements Function {
  public abstract String evaluate(String[] args) throws FunctionException;

  @Override
  public String evaluate(String[] values, String[] params) throws FunctionException {
    return evaluate(params);
  }
}
