package RalviVio;

/**
 * Something with a name.
 */
public interface Named {
}
