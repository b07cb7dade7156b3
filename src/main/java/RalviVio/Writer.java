package RalviVio;

/**
 * A receiver of what a component reports as it works.
 */
public interface Writer {
}
