package RalviVio;

/**
 * A script tag used wrongly, or failing: the tag's name is the state, and the message tells where
 * the tag stands.
 */
public class RuleException extends FunctionException {
  private final transient TagNode node;

  public RuleException(String tagName, String message, TagNode node) {
    super(tagName, node == null ? message : message + " (" + node.name + " at " + node.location + ")");
    this.node = node;
  }

  public TagNode getNode() {
    return node;
  }
}
