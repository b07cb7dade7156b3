package RalviVio;

/**
 * Outputs the URL (Url) at which a user authorizes the client (OAuthClientId) for the callback
 * (CallbackURL) and the scope (Scope).
 */
class GetUserAuthorizationUrlOperation extends OAuthOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    String scope = context.getInput("Scope");
    context.output("Url", base(context) + "authorize?response_type=code&client_id="
        + encode(context.getInput("OAuthClientId")) + "&redirect_uri=" + encode(context.getInput("CallbackURL"))
        + (StringUtil.isEmpty(scope) ? "" : "&scope=" + encode(scope)));
    context.emitRow();
  }
}
