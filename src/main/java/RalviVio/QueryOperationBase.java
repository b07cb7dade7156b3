package RalviVio;

/**
 * The base of the operations that talk to the service's HTTP APIs with a session: the session
 * id and server URL of the inputs, or a login with their user and password.
 */
public abstract class QueryOperationBase implements Operation {
  protected ExecutionContext context;
  protected String serverUrl;
  protected String serviceUrl;
  protected String sessionId;

  /** Takes the session of the inputs, or logs in. */
  protected void configure(ExecutionContext ctx) throws FunctionException {
    context = ctx;
    sessionId = ctx.getAttribute("sessionid");
    serverUrl = ctx.getAttribute("serverurl");
    serviceUrl = serverUrl;
    if (StringUtil.isEmpty(sessionId) || StringUtil.isEmpty(serverUrl)) {
      login(ctx);
    }
  }

  /** Logs in with the user, password and security token of the inputs at their login URL. */
  protected void login(ExecutionContext ctx) throws FunctionException {
    ConnectionSource settings = new ConnectionSource();
    for (String name : new String[] { "LoginURL", "APIVersion" }) {
      settings.setProperty(name, ctx.getAttribute(name));
    }
    String token = ctx.getAttribute("securitytoken");
    try {
      SalesforceSession session = SalesforceSession.login(SalesforceSession.loginUrl(settings),
          ctx.getAttribute("user"), ctx.getAttribute("password") + (token == null ? "" : token));
      sessionId = session.getSessionId();
      serverUrl = session.getServerUrl();
      serviceUrl = serverUrl;
    } catch (FunctionException e) {
      throw e;
    } catch (Exception e) {
      throw new FunctionException("login", ExceptionUtils.getMessage(e));
    }
  }

  protected void pause(int milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The Bulk API URL of the jobs of the session's server. */
  protected String jobsUrl() {
    return serverUrl.substring(0, serverUrl.indexOf("/Soap/")) + "/async/"
        + serverUrl.substring(serverUrl.indexOf("/c/") + 3, serverUrl.lastIndexOf("/")) + "/job/";
  }

  /** Closes a Bulk API job. */
  protected void requestJobClose(String jobId) throws ApiException {
    HttpRequest request = new HttpRequest(context.getSettings());
    request.setHeader("X-SFDC-Session", sessionId);
    request.setContentType("application/xml; charset=UTF-8");
    request.setPostData("<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>Closed</state></jobInfo>");
    request.post(jobsUrl() + jobId);
  }

  public String getDescriptor() {
    return getDescription();
  }

  @Override
  public String getDescription() {
    return getDescriptor();
  }

  public void fetchReport(ExecutionContext ctx) throws FunctionException {
    execute(ctx);
  }

  @Override
  public void execute(ExecutionContext ctx) throws FunctionException {
    fetchReport(ctx);
  }
}
