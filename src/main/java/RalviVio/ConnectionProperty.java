package RalviVio;

/**
 * Capabilities about a data source's connection properties.
 */
public enum ConnectionProperty {
  /** The properties that tell one connection of the data source from another. */
  KeyProperties
}
