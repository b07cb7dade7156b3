package RalviVio;

import java.nio.charset.StandardCharsets;

/**
 * The base of the message and EC components: options asked for ("name") or set ("name=value")
 * through config, the parameters the component was made with (context, which its processors get),
 * FIPS mode, and the engine it runs on: its own built-in one here.
 */
public abstract class BaseParams {
  public static final byte[] EMPTY_BYTES = new byte[0];
  /** The blank line that ends a header block. */
  public static final byte[] HEADER_TERMINATOR = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

  protected final Object context;
  protected boolean strictMode;
  protected boolean fipsCompliant;
  protected boolean internalSecurityApi = true;
  /** Nothing, to end a digest with. */
  protected final byte[] zero = new byte[0];
  private boolean noop;

  protected BaseParams(Object params) {
    this.context = params;
  }

  /** Asks for ("name") or sets ("name=value") an option; a set gives "". */
  public String config(String option) {
    return handleAttribute(new AttributeRequest(option));
  }

  /** The options of the component; those it does not know go to handleProperty. */
  protected String handleAttribute(AttributeRequest request) throws ApiException {
    return handleProperty(request);
  }

  /**
   * The options every component has (UseFIPSCompliantAPI, UseInternalSecurityAPI). A set of any
   * other is taken; a query of any other is refused.
   */
  protected String handleProperty(AttributeRequest request) throws ApiException {
    if (request.isName("UseFIPSCompliantAPI")) {
      if (request.isGet()) {
        return "" + fipsCompliant;
      }
      fipsCompliant = request.getBoolean();
    } else if (request.isName("UseInternalSecurityAPI")) {
      if (request.isGet()) {
        return "" + internalSecurityApi;
      }
      internalSecurityApi = request.getBoolean();
    } else if (request.isGet()) {
      throw new ApiException(ErrorFactory.formatMessage("Unknown configuration setting: {0}", request.getName()));
    }
    return "";
  }

  /** A message of the component. */
  public void onMessage(int status, String message) {
  }

  protected int stringLength(String s) {
    return s == null ? 0 : s.length();
  }

  /** Whether an operation is pending (false) or the component is at rest (true). */
  public void setNoop(boolean value) {
    noop = value;
  }

  /** Whether the component runs on its built-in engine rather than a platform's. */
  public boolean usesBuiltInEngine() {
    return true;
  }
}
