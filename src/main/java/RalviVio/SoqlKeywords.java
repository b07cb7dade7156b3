package RalviVio;

/**
 * The settings of the data source's query language.
 */
public final class SoqlKeywords {
  public static final CapabilityRegistry settings = new CapabilityRegistry();

  private SoqlKeywords() {
  }
}
