package RalviVio;

/**
 * The request the front end serves on this thread: it sets it before handing the request on, and
 * clears it (null) after.
 */
public final class RequestContextHolder {
  private static final ThreadLocal<RequestInfo> CURRENT = new ThreadLocal<RequestInfo>();

  private RequestContextHolder() {
  }

  public static RequestInfo current() {
    return CURRENT.get();
  }

  public static void set(RequestInfo request) {
    CURRENT.set(request);
  }
}
