package RalviVio;

/**
 * The OAuth endpoints of the service at the login URL (LoginURL): the URL a user authorizes the
 * client at, and the token endpoint, whose JSON answer is output as OAuthAccessToken,
 * OAuthRefreshToken, Instance_Url, OAuthServerUrl and ExpiresIn. The client is OAuthClientId
 * with OAuthClientSecret, its callback CallbackURL.
 */
abstract class OAuthOperation implements Operation, JsonHandler {
  private final java.util.Map<String, String> answer = new java.util.HashMap<String, String>();
  private String key;

  @Override
  public String getDescription() {
    return "<rsb:info title='" + getClass().getSimpleName() + "'/>";
  }

  protected static String base(ExecutionContext context) {
    String url = context.getInput("LoginURL");
    return (StringUtil.isEmpty(url) ? "https://login.salesforce.com" : url.replaceAll("/+$", "")) + "/services/oauth2/";
  }

  protected static String encode(String value) {
    return java.net.URLEncoder.encode(value == null ? "" : value, java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Posts the grant to the token endpoint and outputs the tokens. */
  protected void token(ExecutionContext context, String grant) throws FunctionException {
    HttpRequest request = new HttpRequest(context.getSettings());
    request.setContentType("application/x-www-form-urlencoded");
    request.setPostData(grant + "&client_id=" + encode(context.getInput("OAuthClientId")) + "&client_secret="
        + encode(context.getInput("OAuthClientSecret")));
    JsonParser parser = new JsonParser();
    parser.setHandler(this);
    parser.parse(request.post(base(context) + "token"));
    context.output("OAuthAccessToken", answer.get("access_token"));
    context.output("OAuthRefreshToken", answer.get("refresh_token"));
    context.output("Instance_Url", answer.get("instance_url"));
    context.output("OAuthServerUrl", answer.get("instance_url"));
    context.output("ExpiresIn", answer.get("expires_in"));
    context.emitRow();
  }

  @Override
  public void onKeyStart(String k) {
    key = k;
  }

  @Override
  public void onKeyEnd(String k) {
  }

  @Override
  public void onValue(String value) {
    answer.put(key, value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
  }

  @Override
  public void onName(String k) {
  }

  @Override
  public void onArrayIndex(int index, String k) {
  }

  @Override
  public void onRawText(String text) {
  }

  @Override
  public void onProperty(String property, String value) {
  }

  @Override
  public void onColumnReference(String tableName, int columnIndex, String targetCollection) {
  }
}
