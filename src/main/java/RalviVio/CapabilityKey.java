package RalviVio;

/**
 * Capabilities of the data source's query language.
 */
public enum CapabilityKey {
  /** The date columns a GETDELETED or GETUPDATED window may be given on. */
  ReplicationTimeCheckColumns
}
