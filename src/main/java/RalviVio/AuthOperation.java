package RalviVio;

/**
 * Gets an access token: with a verifier (OAuthVerifier, the code the authorization gave) for the
 * callback (CallbackURL), else with the user's password (User, Password, SecurityToken).
 */
class AuthOperation extends OAuthOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    String verifier = context.getInput("OAuthVerifier");
    String token = context.getInput("SecurityToken");
    token(context, !StringUtil.isEmpty(verifier)
        ? "grant_type=authorization_code&code=" + encode(verifier) + "&redirect_uri=" + encode(context.getInput("CallbackURL"))
        : "grant_type=password&username=" + encode(context.getInput("User")) + "&password="
            + encode(context.getInput("Password") + (token == null ? "" : token)));
  }
}
