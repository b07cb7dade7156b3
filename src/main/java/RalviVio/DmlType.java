package RalviVio;

/**
 * What a statement does to data.
 */
public enum DmlType {
  UNKNOWN, SELECT, INSERT, UPDATE, DELETE, UPSERT
}
