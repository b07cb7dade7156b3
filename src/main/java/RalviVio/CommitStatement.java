package RalviVio;

/**
 * COMMIT.
 */
public class CommitStatement extends ParsedStatement {
}
