package RalviVio;

/**
 * A block of a script that runs its children in order: the script itself, and rsb:else.
 */
public class ExecutableNode implements Renderable {
  private final TagNode node;

  public ExecutableNode(TagNode node) {
    this.node = node;
  }

  @Override
  public void evaluate(CacheContext context) throws FunctionException {
    for (TagNode child : node.getChildren()) {
      ((Renderable) child.handler).render(context);
    }
  }

  @Override
  public void accept(CodeGenerator generator) throws FunctionException {
    for (TagNode child : node.getChildren()) {
      ((Renderable) child.handler).writeTo(generator);
    }
  }
}
