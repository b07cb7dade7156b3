package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * What a session did in its current transaction (when the server enables transactions): each
 * statement with the user and database it ran as.
 */
public class TransactionLog {
  private List<String> statements;

  public synchronized void startTransaction() {
    statements = new ArrayList<String>();
  }

  public synchronized void record(String user, String database, SqlStatement statement) {
    if (statements != null) {
      statements.add(user + "@" + database + ": " + statement.getText());
    }
  }

  /**
   * Ends the transaction and gives what it did.
   */
  public synchronized List<String> endTransaction() {
    List<String> done = statements == null ? new ArrayList<String>() : statements;
    statements = null;
    return done;
  }
}
