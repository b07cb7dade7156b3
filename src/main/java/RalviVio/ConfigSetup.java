package RalviVio;

/**
 * The steps a connection takes with its configuration when it opens.
 */
final class ConfigSetup {
  private ConfigSetup() {
  }

  public static void prepare(ConnectionConfig config) {
    Checks.isTrue(config != null, "The functions must be set before the connection opens.");
  }

  public static void complete(ConnectionConfig config) {
    config.complete();
  }
}
