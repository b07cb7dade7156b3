package RalviVio;

/**
 * What a FROM item is: a table, a nested SELECT or a parenthesized join.
 */
public enum TableSourceType {
  SimpleTable, NestedQuery, NestedJoin
}
