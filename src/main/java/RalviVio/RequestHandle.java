package RalviVio;

/**
 * A request to dispatch; one with a callback runs synchronously.
 */
public interface RequestHandle<P> {
  Callback getCallback();
}
