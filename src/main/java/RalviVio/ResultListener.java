package RalviVio;

/**
 * Receives the rows an operation outputs.
 */
public interface ResultListener {
  void onResult(ResultRow row) throws FunctionException;
}
