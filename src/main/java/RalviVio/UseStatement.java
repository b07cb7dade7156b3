/*
 * Holds a parsed variable read. The constructor sets the scope text and the variable name once,
 * and the getters only return them.
 */
package RalviVio;

/**
 * SELECT @@[GLOBAL.|SESSION.]variable or SELECT @variable: reads one variable.
 */
public class UseStatement extends ParsedStatement {
  private final String scope;
  private final String variableName;

  public UseStatement(String scope, String variableName) {
    this.scope = scope;
    this.variableName = variableName;
  }

  public String getScope() {
    return scope;
  }

  public String getVariableName() {
    return variableName;
  }
}
