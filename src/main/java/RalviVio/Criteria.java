package RalviVio;

/**
 * A condition: a comparison, AND/OR of two conditions, NOT, or EXISTS.
 */
public abstract class Criteria extends Expression {
}
