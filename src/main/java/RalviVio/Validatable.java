package RalviVio;

/**
 * Something whose settings can be checked.
 */
public interface Validatable {
}
