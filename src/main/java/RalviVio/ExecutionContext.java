package RalviVio;

/**
 * The context a statement or an operation runs in.
 */
public class ExecutionContext {
}
