package RalviVio;

/**
 * Runs a request with its input, and gives its result.
 */
public interface Dispatcher<R, P> {
  R dispatch(RequestHandle<P> handle, P input) throws Exception;
}
