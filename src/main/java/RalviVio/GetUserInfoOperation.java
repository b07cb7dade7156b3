package RalviVio;

/**
 * Outputs the user of the session (getUserInfo).
 */
class GetUserInfoOperation extends SoapOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    outputRow(context, call(context, "getUserInfo", ""));
  }
}
