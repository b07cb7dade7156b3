package RalviVio;

/**
 * The script operation that installs a trial licence (inputs Name, Email, FileLocation): it asks
 * the licence server (the LicenseServerURL setting) for the licence and installs only what the
 * server grants. No licence server is part of this program, so without one the licence is refused.
 */
public class InstallLicenseFunction implements Operation {
  @Override
  public String getDescription() {
    return "<rsb:info title='coreInstallLicense' desc='Installs a trial licence.'>"
        + "<input name='Name'/><input name='Email'/><input name='FileLocation'/></rsb:info>";
  }

  @Override
  public void execute(ExecutionContext context) throws FunctionException {
    String server = context.getSettings().getProperty("LicenseServerURL");
    if (StringUtil.isEmpty(server)) {
      throw new FunctionException("license", "The licence cannot be installed: no licence server is set.");
    }
    HttpRequest request = new HttpRequest(context.getSettings());
    request.setContentType("application/x-www-form-urlencoded");
    request.setPostData("product=" + SalesforceConfig.productCode + "&name=" + OAuthOperation.encode(context.getInput("Name"))
        + "&email=" + OAuthOperation.encode(context.getInput("Email")));
    String licence;
    try {
      licence = request.post(server);
    } catch (ApiException e) {
      throw new FunctionException("license", "The licence server refused the licence: " + request.getLastResponse());
    }
    try {
      java.nio.file.Files.writeString(java.nio.file.Path.of(context.getInput("FileLocation")), licence);
    } catch (Exception e) {
      throw new FunctionException("license", ErrorFactory.formatMessage(ErrorFactory.FILE_WRITE_ERROR, ExceptionUtils.getMessage(e)));
    }
  }
}
