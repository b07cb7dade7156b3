package RalviVio;

/**
 * The Salesforce session of an operation's row: the session id and server URL of the connection
 * are copied into the row, and a new session is made when the service refuses the old one.
 */
public final class SessionUtils {
  private SessionUtils() {
  }

  /** Copies the connection's session id and server URL into the row. */
  public static void prepareSession(ExecutionContext context, ResultRow row) throws FunctionException {
    try {
      SalesforceSession session = SalesforceSession.get((ConnectionSource) context.get("connection"));
      row.set("sessionid", session.getSessionId());
      row.set("serverurl", session.getServerUrl());
    } catch (FunctionException e) {
      throw e;
    } catch (Exception e) {
      throw new FunctionException("session", ExceptionUtils.getMessage(e));
    }
  }

  /**
   * Logs the connection in again; attempt counts the tries made before. Gives whether a new
   * session was made.
   */
  public static boolean reconnect(int attempt, ConnectionSource connection, ExecutionContext context,
      ResultRow row) {
    SalesforceSession.forget(connection);
    try {
      SalesforceSession.get(connection);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
