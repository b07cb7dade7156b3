package RalviVio;

import java.util.Map;

/**
 * The state of one client session: its options, its settings and variables, the catalog and
 * storage manager of the server, and its transaction log.
 */
public class SessionContext {
  public boolean sslEnabled;
  public boolean internalDataTrace;
  public boolean transactionsEnabled;
  public boolean grantEnabled;
  public ServerSettings settings;
  public StorageManager storageManager;
  public AbstractNodeStore catalog;
  /** The server's settings a session's own settings start from. */
  public Map<String, String> properties;
  public TransactionLog transactionLog;
  /** The GLOBAL variables, shared with the server. */
  public ServerSettings serverVariables = new ServerSettings(null);
  public final ServerSettings statusVariables = ServerSettings.empty().load(Map.of("last_insert_id", "0"));
  private final ServerSettings userVariables = ServerSettings.empty();

  /**
   * The variables of a scope: "GLOBAL", "@" for user variables, else the session's own.
   */
  public ServerSettings getVariables(String scope) {
    return "GLOBAL".equalsIgnoreCase(scope) ? serverVariables : "@".equals(scope) ? userVariables : settings;
  }
}
