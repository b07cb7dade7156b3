package RalviVio;

/**
 * EXEC procedure arguments, CALL procedure(arguments), or a statement that is only a procedure
 * name and its arguments: runs the stored procedure; the arguments are its parameters.
 */
public class ShowDatabasesStatement extends ParsedStatement {
  public ShowDatabasesStatement(QualifiedName procedure) {
    super(procedure);
  }
}
