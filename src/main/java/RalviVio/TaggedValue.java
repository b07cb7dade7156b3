package RalviVio;

/**
 * A value with its tag byte.
 */
public class TaggedValue {
  protected final byte tag;

  public TaggedValue(byte tag) {
    this.tag = tag;
  }
}
