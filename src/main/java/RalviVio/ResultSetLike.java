package RalviVio;

/**
 * The output of a stored procedure call: its output parameters as columns, their values and the
 * return value, converted to a java.sql.Types code (VARCHAR gives text, -99 the value as read).
 */
public interface ResultSetLike {
  ParameterDefinition[] getColumns();

  Object getValue(String name, int targetType) throws Exception;

  Object getReturnValue(int targetType) throws Exception;
}
