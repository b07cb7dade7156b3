/*
 * The two directions an ORDER BY item can take.
 */
package RalviVio;

public enum SortOrder {
  Asc, Desc
}
