package RalviVio;

/**
 * A link of a chain of connections, which knows the link that wraps it.
 */
public interface ModelNode {
  ModelNode getParent();

  void setParent(ModelNode parent);
}
