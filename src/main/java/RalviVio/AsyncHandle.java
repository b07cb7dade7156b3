package RalviVio;

/**
 * A request to dispatch without a callback: it runs asynchronously.
 */
public interface AsyncHandle<P> extends RequestHandle<P> {
}
