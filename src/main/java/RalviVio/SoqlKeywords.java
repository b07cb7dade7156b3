package RalviVio;

/**
 * The settings of the data source's query language.
 */
public final class SoqlKeywords {
  public static final CapabilityRegistry settings = new CapabilityRegistry();

  /** The date functions of the query language, and toLabel (which gives text). */
  public static final String[] DATE_FUNCTIONS = { "CALENDAR_MONTH", "CALENDAR_QUARTER", "CALENDAR_YEAR",
      "DAY_IN_MONTH", "DAY_IN_WEEK", "DAY_IN_YEAR", "DAY_ONLY", "FISCAL_MONTH", "FISCAL_QUARTER",
      "FISCAL_YEAR", "HOUR_IN_DAY", "WEEK_IN_MONTH", "WEEK_IN_YEAR", "TOLABEL" };

  /** The date functions a query may group by. */
  public static final String[] GROUP_DATE_FUNCTIONS = { "CALENDAR_MONTH", "CALENDAR_QUARTER",
      "CALENDAR_YEAR", "DAY_IN_MONTH", "DAY_IN_WEEK", "DAY_IN_YEAR", "DAY_ONLY", "FISCAL_MONTH",
      "FISCAL_QUARTER", "FISCAL_YEAR", "HOUR_IN_DAY", "WEEK_IN_MONTH", "WEEK_IN_YEAR" };

  /** What the data source can do. */
  public static final CapabilityRegistry CAPABILITIES = new CapabilityRegistry();

  static {
    CAPABILITIES.set(CapabilityKey.ReplicationTimeCheckColumns, "LastModifiedDate", "SystemModstamp",
        "CreatedDate");
  }

  private SoqlKeywords() {
  }
}
