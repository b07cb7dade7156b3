package RalviVio;

/**
 * A configuration known by two code bytes.
 */
public abstract class BaseConfig implements Cloneable {
  protected int primaryCode;
  protected int secondaryCode;

  /**
   * Checks the codes.
   *
   * @throws FunctionException when a code is not a byte
   */
  protected void initialize() throws FunctionException {
    if ((primaryCode & ~0xFF) != 0 || (secondaryCode & ~0xFF) != 0) {
      throw new FunctionException("config", "The codes " + primaryCode + " and " + secondaryCode + " are not bytes.");
    }
  }

  /** Copies the codes into the other configuration. */
  protected void copyTo(BaseConfig other) {
    other.primaryCode = primaryCode;
    other.secondaryCode = secondaryCode;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
