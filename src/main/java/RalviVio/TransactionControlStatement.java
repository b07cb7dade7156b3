package RalviVio;

/**
 * SAVEPOINT name, RELEASE SAVEPOINT name or ROLLBACK TO name.
 */
public class TransactionControlStatement extends ParsedStatement {
}
