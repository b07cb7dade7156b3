package RalviVio;

/**
 * A value an OutputWriter serializes as an object.
 */
interface ObjectValue {
}
