package RalviVio;

/**
 * The data provider and connection string of a connection, and those of the connection its
 * replication status is kept on (empty for the same or a default one).
 */
public class ConnectionParams {
  public String providerName;
  public String connectionString;
  public String statusProviderName;
  public String statusConnectionString;
}
