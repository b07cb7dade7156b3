package RalviVio;

/**
 * The capabilities of the Salesforce data source.
 */
public final class SalesforceCapabilities {
  public static final CapabilityRegistry capabilityRegistry = new CapabilityRegistry();

  private SalesforceCapabilities() {
  }
}
