package RalviVio;

/**
 * Capabilities of the data source about values.
 */
public enum CapabilityName {
  /** The formats dates given as text are read in, in turn. */
  PreferredDateFormats
}
