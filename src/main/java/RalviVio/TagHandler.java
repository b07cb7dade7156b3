package RalviVio;

/**
 * A tag handler that takes an rsb:else child as the branch it runs otherwise.
 */
public interface TagHandler {
  void attachElse(TagNode childNode);
}
