package RalviVio;

/**
 * What a connection allows and how it wants to be used: the DML and DDL operations it takes
 * (comma-separated names; null for all), whether a second task on it needs a connection of its
 * own, and whether its extensions are on.
 */
public class ConnectionInfo {
  public String dmlOperations;
  public String ddlOperations;
  public boolean separateConnection;
  public boolean enabled;
}
