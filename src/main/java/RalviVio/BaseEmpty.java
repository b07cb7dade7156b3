package RalviVio;

/**
 * The base of an element without content.
 */
class BaseEmpty {
}
