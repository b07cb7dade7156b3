package RalviVio;

/**
 * A text with no statement in it, only blanks or comments.
 */
public class EmptyStatement extends ParsedStatement {
}
