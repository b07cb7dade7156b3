package RalviVio;

/**
 * Options that can be set.
 */
public interface Configurable {
}
