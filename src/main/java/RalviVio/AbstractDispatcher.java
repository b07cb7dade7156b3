package RalviVio;

/**
 * The implementation of Dispatcher interface.
 */
public abstract class AbstractDispatcher<R, P> implements Dispatcher<R, P> {

  /**
   * init runs from this constructor, before subclass field initializers, so it must not rely on
   * subclass fields.
   */
  protected AbstractDispatcher(P object) {
    initialize(object);
  }

  /**
   * Implements the dispatcher's entry point.
   * @return Command execution result.
   */
  public abstract R execute();

  /**
   * Invokes execution, passing it the specified handle.
   * @param requestHandle The command execution handle.
   * @return The command execution reslts.
   * @throws Exception if execution fails.
   */
  private R invokeSync(RequestHandle<P> requestHandle, P input) throws Exception {
    try {
      return handleSync(requestHandle, input);
    }
    catch (Exception e) {
      throw e;
    }
  }

  /**
   * Invokes asynchronous execution.
   * @param requestHandle The asynchronous command execution handle.
   * @return The execution result.
   * @throws Exception if execution fails.
   */
  private R invokeAsync(AsyncHandle<P> requestHandle, P input) throws Exception {
    try {
      return handleAsync(requestHandle, input);
    }
    catch(Exception e){
      throw e;
    }
  }

  /**
   * Handles a request handle synchronously.
   */
  protected abstract R handleSync(RequestHandle<P> requestHandle, P input) throws Exception;

  /**
   * Handles an asynchronous request handle.
   * @throws Exception if execution fails.
   */
  protected abstract R handleAsync(AsyncHandle<P> requestHandle, P input) throws Exception;

  /**
   * Calls the specified handle's internal dispatching mechanism.
   * @param requestHandle Handle to use to execute (synchronously or asynchronously).
   * @return Execution result.
   * @throws Exception if execution fails.
   */
  @Override
  public R dispatch(RequestHandle<P> requestHandle, P p) throws Exception {
    // A handle without a callback is treated as asynchronous and cast to AsyncHandle; any other
    // handle type fails that cast with ClassCastException.
    if (requestHandle.getCallback() == null) {
      return invokeAsync((AsyncHandle<P>) requestHandle, p);
    } else if (requestHandle instanceof RequestHandle) {
      return invokeSync(requestHandle, p);
    }

    return null;
  }

  private void initialize(P object) {
    init(object);
  }

  protected abstract void init(P object);
}
