package RalviVio;

/**
 * ROLLBACK.
 */
public class TransactionStatement extends ParsedStatement {
}
