package RalviVio;

/**
 * The capabilities of the Salesforce data source.
 */
public final class SalesforceCapabilities {
  public static final CapabilityRegistry capabilityRegistry = new CapabilityRegistry();
  /** The data source's settings. */
  public static final CapabilityRegistry settings = new CapabilityRegistry();
  /** What the data source does with values. */
  public static final CapabilityRegistry INSTANCE = new CapabilityRegistry();
  /** The functions the service evaluates itself, upper-case. */
  public static final String[] serverSideFunctionNames = { "CONVERTCURRENCY", "TOLABEL", "FORMAT",
      "CALENDAR_MONTH", "CALENDAR_QUARTER", "CALENDAR_YEAR", "DAY_IN_MONTH", "DAY_IN_WEEK", "DAY_IN_YEAR",
      "DAY_ONLY", "FISCAL_MONTH", "FISCAL_QUARTER", "FISCAL_YEAR", "HOUR_IN_DAY", "WEEK_IN_MONTH",
      "WEEK_IN_YEAR", "CONVERTTIMEZONE" };
  /** The classes of script operations registered by their names. */
  public static final java.util.Map<String, Class> classRegistry = new java.util.concurrent.ConcurrentHashMap<String, Class>();

  private SalesforceCapabilities() {
  }
}
