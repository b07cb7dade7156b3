package RalviVio;

import java.nio.charset.StandardCharsets;

/**
 * The base of the message components: options asked for ("name") or set ("name=value") through
 * config, the parameters the component was made with (context, which its processors get), and
 * the engine it runs on: its own built-in one here.
 */
public abstract class BaseParams {
  public static final byte[] EMPTY_BYTES = new byte[0];
  /** The blank line that ends a header block. */
  public static final byte[] HEADER_TERMINATOR = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

  protected final Object context;
  protected boolean strictMode;
  private boolean noop;

  protected BaseParams(Object params) {
    this.context = params;
  }

  /** Asks for ("name") or sets ("name=value") an option; a set gives "". */
  public String config(String option) {
    return handleAttribute(new AttributeRequest(option));
  }

  /** The options the component does not know. */
  protected String handleAttribute(AttributeRequest request) throws ApiException {
    if (!request.isGet()) {
      return "";
    }
    throw new ApiException(ErrorFactory.formatMessage("Unknown configuration setting: {0}", request.getName()));
  }

  /** Whether an operation is pending (false) or the component is at rest (true). */
  public void setNoop(boolean value) {
    noop = value;
  }

  public boolean isNoop() {
    return noop;
  }

  /** Whether the component runs on its built-in engine rather than a platform's. */
  public boolean usesBuiltInEngine() {
    return true;
  }
}
