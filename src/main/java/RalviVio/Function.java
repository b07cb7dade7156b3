package RalviVio;

/**
 * A named function of the program: its description (an rsb:info element), and its evaluation
 * over values (the values a formatter applies to, or the values an aggregate gathers from rows)
 * and parameters (its arguments).
 */
public interface Function {
  String getDescription();

  String evaluate(String[] values, String[] params) throws FunctionException;
}
