package RalviVio;

/**
 * START TRANSACTION or BEGIN.
 */
public class StartTransactionStatement extends ParsedStatement {
}
