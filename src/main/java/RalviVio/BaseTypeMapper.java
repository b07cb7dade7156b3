package RalviVio;

import java.sql.Types;

/**
 * Works out the java.sql.Types code of what a function gives for its operand: COUNT gives
 * BIGINT; otherwise the type of the operand, a nested function's own result, or OTHER for a
 * column, whose type is not known from the text.
 */
public class BaseTypeMapper {
  public static final String AUTOMATIC_TYPE_NAME = "automatic";

  private final String name;

  public BaseTypeMapper(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public int resolveType(FunctionExpr function, Expression operand) {
    if (function != null && "COUNT".equalsIgnoreCase(function.getName())) {
      return Types.BIGINT;
    }
    if (operand instanceof FunctionExpr) {
      ExpressionList<Expression> args = ((FunctionExpr) operand).getArguments();
      return resolveType((FunctionExpr) operand, args.isEmpty() ? null : args.get(0));
    }
    ColumnValue value = operand == null ? null : operand.getValue();
    if (value == null) {
      return operand == null ? Types.NULL : Types.OTHER;
    }
    switch (value.getType()) {
      case NUMBER:
        String text = value.getString("");
        return text.matches("-?[0-9]+") ? Types.INTEGER
            : text.contains("e") || text.contains("E") ? Types.DOUBLE : Types.DECIMAL;
      case STRING:
        return Types.VARCHAR;
      case DATETIME:
        return Types.TIMESTAMP;
      case BOOLEAN:
        return Types.BOOLEAN;
      default:
        return Types.NULL;
    }
  }
}
