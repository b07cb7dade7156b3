package RalviVio;

/**
 * Leaves the loop a tag stands in (action="break"); at the top of a script it ends the script.
 */
public class BreakException extends RuleException {
  public BreakException(TagNode node) {
    super("break", "break", node);
  }
}
