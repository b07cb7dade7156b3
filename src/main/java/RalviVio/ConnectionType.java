/*
 * The two kinds of connection a backend's getConnection can be asked for.
 */
package RalviVio;

public enum ConnectionType {
  QUERY, UPDATE
}
