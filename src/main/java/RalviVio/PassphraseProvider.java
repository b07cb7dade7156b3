package RalviVio;

/**
 * The base of a component with options ("name" asks for one, "name=value" sets it, through
 * config) that reports errors and asks for passphrases.
 */
public abstract class PassphraseProvider {
  protected final Object handle;

  protected PassphraseProvider(Object handle) {
    this.handle = handle;
  }

  /** Asks for ("name") or sets ("name=value") an option; a set gives "". */
  public String config(String option) {
    return handleOption(new AttributeRequest(option));
  }

  /** The options the component does not know. */
  protected String handleOption(AttributeRequest attr) throws ApiException {
    throw new ApiException(ErrorFactory.formatMessage("Unknown configuration setting: {0}", attr.getName()));
  }

  public void onError(int code, String message) {
  }

  /**
   * A passphrase is needed for the key (its name and id); the provider puts it in holder[0],
   * which holds a default.
   */
  public abstract void notifyPassphraseRequest(String keyName, String keyId, String[] holder);
}
