package RalviVio;

/**
 * Gets a new access token for a refresh token (refresh_token, or OAuthRefreshToken).
 */
class RefreshSessionOperation extends OAuthOperation {
  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    String refresh = context.getInput("refresh_token");
    token(context, "grant_type=refresh_token&refresh_token="
        + encode(StringUtil.isEmpty(refresh) ? context.getInput("OAuthRefreshToken") : refresh));
  }
}
