package RalviVio;

/**
 * Goes on with the next round of the loop a tag stands in (action="continue"); at the top of a
 * script it ends the script.
 */
public class ContinueException extends RuleException {
  public ContinueException(TagNode node) {
    super("continue", "continue", node);
  }
}
