package RalviVio;

/**
 * An error answer: MySQL error code, SQLSTATE and message. The constants are the kinds of error,
 * each made into an answer with its message by withMessage.
 */
public class ErrorPacket {
  public static final ErrorPacket GENERAL_ERROR = new ErrorPacket(1105, "HY000", null);
  public static final ErrorPacket INTERNAL_ERROR = GENERAL_ERROR;
  public static final ErrorPacket ACCESS_DENIED = new ErrorPacket(1045, "28000", null);
  public static final ErrorPacket SYNTAX_ERROR = new ErrorPacket(1064, "42000", null);
  public static final ErrorPacket COMMAND_ERROR = new ErrorPacket(1047, "HY000", null);

  private final int code;
  private final String sqlState;
  private final String message;

  private ErrorPacket(int code, String sqlState, String message) {
    this.code = code;
    this.sqlState = sqlState;
    this.message = message;
  }

  public ErrorPacket withMessage(String message) {
    return new ErrorPacket(code, sqlState, message);
  }

  public int getCode() {
    return code;
  }

  public String getSqlState() {
    return sqlState;
  }

  public String getMessage() {
    return message;
  }
}
