/*
 * Two ways of joining conditions: both must hold, or either.
 */
package RalviVio;

public enum LogicalOperator {
  And, Or
}
