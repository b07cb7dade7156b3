package RalviVio;

/**
 * USE database: makes the database the session's current one.
 */
public class PrepareStatement extends ParsedStatement {
  private final String databaseName;

  public PrepareStatement(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getDatabaseName() {
    return databaseName;
  }
}
