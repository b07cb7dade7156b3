/*
 * Lists the three kinds of database object: tables, functions and procedures.
 */
package RalviVio;

public enum ObjectType {
  TABLE, FUNCTION, PROCEDURE
}
